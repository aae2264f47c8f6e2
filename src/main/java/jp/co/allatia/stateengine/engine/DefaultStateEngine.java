/*
 * Runs one state machine. processEvent reads the current state and stops early when the status is
 * GUARDED. Otherwise it passes the event to linked engines, attempts the transition, starts child
 * engines waiting in the new state, and fires automatic triggers on itself and on behalf of parent
 * engines. Current state, previous state and status are kept in a DefaultStateEngineData under
 * this engine's machine id, so nested and recursive calls all see the same values. The sub,
 * linkage and parent maps are injected by setters; when one is unset or has no entry, the related
 * step is skipped. The protected hooks only write debug logs in this class.
 */
package jp.co.allatia.stateengine.engine;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.config.StateEngineConfig;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.transition.DefaultTransitionOutcome;
import jp.co.allatia.stateengine.engine.transition.Transition;
import jp.co.allatia.stateengine.engine.trigger.Trigger;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link StateEngine}の実装クラスです。基本的にこのクラスを継承して、特別要件がある場合は機能拡張を行います。
 *
 * @param <M> ステートエンジンのタイプ
 * @param <S> ステートIDタイプ
 * @param <T> トリガータイプ
 * @param <C> コンテキストタイプ
 */
public class DefaultStateEngine<M extends StateEngine<M, S, T, C>, S, T, C>
        implements StateEngine<M, S, T, C> {


    private static final long serialVersionUID = -6281946866558670407L;
    private static final Logger log = LogManager.getLogger(DefaultStateEngine.class);
    /**
     * DefaultStateEngineConfiguration
     */
    protected StateEngineConfig<M, S, T, C> stateEngineConfig;

    // サブエンジン群マップ<Key:State, Value:StateEngineGroups>
    protected Map<S, Set<M>> subStateEngine;

    // 連動イベントエンジン群マップ<Key:Event, Value:StateEngineGroups>
    protected Map<T, Set<M>> linkageEventStateEngineMap;

    // チェックを呼び出す親状態マシン群
    protected Set<M> parentStateEngine;

    /**
     * Holds the fixed state definitions and stores current state, previous state and status under
     * the machine id. read() and write() return this same object.
     */
    protected StateEngineData<M, S, T, C> data;

    // 他のエンジン
    protected Map<String, M> otherStateEngine;

    /**
     * デフォルトコンストラクタ
     *
     * @param stateEngineConfig ステートエンジン設定クラス
     */
    public DefaultStateEngine(StateEngineConfig<M, S, T, C> stateEngineConfig) {
        this.stateEngineConfig = stateEngineConfig;
        // The configured initial state id is what currentState() falls back to when nothing is
        // stored, so a fresh engine reads as being in that state.
        this.data = new DefaultStateEngineData<M, S, T, C>(
                stateEngineConfig.getStates(),
                stateEngineConfig.getInitialStateId(),
                stateEngineConfig.getMachineId()
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processEvent(T event, C context) {
        // Captured before anything runs. It still names the source state in the auto-trigger test
        // and in the finally block, after the transition may have moved the engine.
        State<M, S, T, C> fromState = data.read().currentRawState();

        // 遷移開始処理
        try {
            // This hook runs before the guard check, so it logs even for events that are then
            // dropped. The finally block pairs it with afterTransitionEnd on the guard return and
            // on exceptions.
            beforeTransitionBegin(fromState.getStateId(), event, context);
            // processEventのガードを確認する。
            if (isGuarded(event, context)) {
                // A guarded engine drops the event before linked engines or the transition see it.
                return;
            }

            // 連動イベント処理
            fireLinkageEvent(event, context);
            // 状態遷移処理処理
            transition(fromState, event, context);

            // 遷移終了後、必要な場合、サブステートマシン(遷移可否チェックのみ)を呼び出す
            initialSubStateEngine(event, context);

            // 状態が変わらなかった自動イベントからは、自動イベントとチェック連動イベントを再度発火しない
            Trigger<M, S, T, C> trigger = fromState.getAcceptableEvents().get(event);
            // Auto triggers fire again only if the state actually changed, or if the event is a
            // declared non-auto trigger of the source state. For example, an auto trigger that
            // leaves the engine in state A fails both tests, which ends the recursion. An external
            // trigger that was declined in A still passes the second test, so auto triggers on A
            // are tried. An event the source state does not list, with no state change, fires
            // nothing further.
            if (!fromState.getStateId().equals(getCurrentState())
                    || (trigger != null && !trigger.isAutoTrigger())) {
                // 自動イベント処理
                fireAutoEvent(event, context);

                // チェック連動イベント処理
                fireLinkageAutoEvent(event, context);
            }
        } finally {
            // Reports the state reached after all nested processing, including recursive auto
            // events.
            afterTransitionEnd(fromState.getStateId(), getCurrentState(), event, context);
        }
    }

    /**
     * 遷移キャンセルか否かを判断する
     *
     * @param event   現在のイベント
     * @param context コンテキスト
     * @return 遷移キャンセルか否か
     */
    protected boolean isGuarded(T event, C context) {
        // Only the stored status decides; the event and context are not consulted in this class.
        return data.read().status() == StateEngineStatus.GUARDED;
    }

    /**
     * 状態遷移処理を行います。
     *
     * @param fromState 現在State
     * @param event     イベント
     * @param context   コンテキスト
     */
    protected void transition(State<M, S, T, C> fromState, T event,
                              C context) {

        DefaultTransitionOutcome<M, S, T, C> result =
                new DefaultTransitionOutcome<M, S, T, C>(false);
        StateContext<M, S, T, C> stateContext
                = new DefaultStateContext<M, S, T, C>(this, data, fromState, event, context, result);
        // The state picks and runs any matching transition; it records success and the target
        // state in the outcome held by stateContext.
        fromState.tryTransition(stateContext);

        // 遷移の実行結果をステートマシンの状態に反映する
        updateStatus(event, context);

        // updateStatus has already run before the new state is written. Its start-state test
        // therefore applies to the source state, whether the attempt succeeded or not.
        if (result.isSucceeded()) {
            // 遷移成功したとき

            // 終了状態から出る遷移の場合、新しいエンジンを開始（複数の順番はカンマにより設定）する。繰り返しはサポートしない。
            if (fromState.isFinalState()) {

                // Leaving a final state does not move this engine. Instead, the target state's id,
                // as text, is read as a comma-separated list of other engines' machine ids to
                // restart, in that order. For example, a target id "B,C" restarts B and then C.
                String[] endStateInitStateEngine = result.getTargetState().getStateId().toString().split(",");
                if (endStateInitStateEngine != null) {
                    // "all"の場合は他の全エンジンを対象とする
                    if (endStateInitStateEngine.length == 1 && endStateInitStateEngine[0].equals("all")) {
                        // A lone "all" selects every key of otherStateEngine, in the map's
                        // iteration order.
                        endStateInitStateEngine = otherStateEngine.keySet().toArray(new String[0]);

                    }
                    for (String m : endStateInitStateEngine) {
                        // Each named engine is reset to its configured initial state with its
                        // previous state cleared. Its initial trigger is then processed with this
                        // context, which runs that engine's full processEvent, including its own
                        // auto events.
                        otherStateEngine.get(m).getData().write()
                                .currentState(otherStateEngine.get(m).getStateEngineConfig().getInitialStateId());
                        otherStateEngine.get(m).getData().write().preState(null);

                        otherStateEngine.get(m).processEvent(otherStateEngine.get(m)
                                .getStateEngineConfig().getInitialTrigger().getTriggerId(), context);
                    }
                }

            } else {
                // 状態遷移
                data.write().preState(fromState.getStateId());
                // The previous state is written before the current one is overwritten, so
                // getPreState returns the source state.
                data.write().currentState(result.getTargetState().getStateId());
            }

            // On the normal path getCurrentState is now the target state; on the final-state path
            // it is still the source state.
            afterTransitionSucceeded(fromState.getStateId(), getCurrentState(), event, context);
        } else {
            // 遷移失败したとき
            afterTransitionDeclined(fromState.getStateId(), event, context);
        }

    }

    /**
     * ルール評価処理を行う。（未実装）
     *
     * @param event   イベント
     * @param context コンテキスト
     */
    protected void fireEventRule(T event, C context) {

    }

    /**
     * 遷移の実行結果をエンジンの状態に反映する。
     *
     * @param event   イベント
     * @param context コンテキスト
     */
    protected void updateStatus(T event, C context) {
        // This runs before transition writes the new current state, so it tests whether the source
        // state is a start state.
        if (data.read().currentRawState().isStartState()) {
            // 遷移キャンセルしていなければINITIALIZED
            if (!isGuarded(event, context)) {
                // This is the only status write in this class. Because of the guard check above, a
                // GUARDED status is never overwritten here.
                data.write().status(StateEngineStatus.INITIALIZED);
            }
        }
    }


    /**
     * 子ステートマシンがある場合、必要な場合、初期化イベント処理を行います。
     *
     * @param event   イベント
     * @param context コンテキスト
     */
    protected void initialSubStateEngine(T event, C context) {
        // 現状態にSubmachineが必要にする場合
        Set<M> childfsms = getSubStateEngine(getCurrentState());
        // Null when the sub map is unset or has no entry for the current state.
        if (childfsms != null) {
            for (M childfsm : childfsms) {
                S state = childfsm.getCurrentState();
                // A child whose state id equals this engine's state id and that has already left
                // its start state is reset to its initial state. That lets the next test start it
                // again. For example, parent and child both at "X" with the child initialized: the
                // child is reset to its initial id, and it only restarts if that id is also "X".
                if (state.equals(getCurrentState()) && childfsm.isInitialized()) {
                    childfsm.getData().write()
                            .currentState(childfsm.getStateEngineConfig().getInitialStateId());
                }
                // 子次の状態マシンが遷移状態に入った時点から開始する
                if (childfsm.getCurrentState().equals(getCurrentState()) && !childfsm.isInitialized()) {
                    // The child is started only when its state id matches this engine's and it
                    // sits at a start state. Its initial trigger is processed with the same
                    // context, and the hooks receive this engine's event.
                    beforeSubStateEngineInitializeBegin(getCurrentState(), childfsm, event, context);
                    // サブステートマシンのイベントチェック
                    childfsm.processEvent(childfsm.getStateEngineConfig().getInitialTrigger().getTriggerId(),
                            context);

                    afterSubStateEngineInitializeBegin(getCurrentState(), childfsm, event, context);
                }
            }

        }
    }

    /**
     * 自動トリガー処理を行います。
     *
     * @param event   イベント
     * @param context コンテキスト
     */
    protected void fireAutoEvent(T event, C context) {
        // Auto triggers on the state reached after the transition are fired recursively
        // through processEvent until one changes the state; each call can itself fire further auto events.
        S state = getCurrentState();
        // Calls go through getThis so a subclass's processEvent is used. The loop stops at the
        // first auto transition whose processing moved the state, because the remaining
        // transitions belong to a state the engine has left.
        for (Transition<M, S, T, C> transition : data.read().currentRawState().getAllTransitions()) {
            if (transition.getTrigger().isAutoTrigger()) {
                getThis().processEvent(transition.getTrigger().getTriggerId(), context);
                if (!state.equals(getCurrentState())) {
                    break;
                }
            }
        }
    }

    /**
     * 連動イベント処理を行います。
     *
     * @param event   イベント
     * @param context コンテキスト
     */
    protected void fireLinkageEvent(T event, C context) {
        // Engines registered for this exact event receive it before this engine transitions.
        Set<M> linkagefsms = getLinkageEventStateEngine(event);
        if (linkagefsms != null) {
            /*
             * 親子間の連動に関してのみ、対応
             */

            T e = null;
            // The connector can rename the event for linked engines. For example, with {E1→E2}, E1
            // is sent as E2, while E3 with no entry is sent unchanged; an unset or empty map also
            // sends the original event.
            if(MapUtils.isNotEmpty(getStateEngineConfig().getLinkTriggerConnector())){
                e = getStateEngineConfig().getLinkTriggerConnector().get(event);
            }
            if (e == null) {
                e = event;
            }
            for (M fsm : linkagefsms) {
                // 連動イベント処理
                fsm.processEvent(e, context);
            }
        }
    }

    /**
     * 連動チェックイベント処理を行います。（現在は連動者engineから連動元エンジンのルールチェック）
     *
     * @param event   イベント
     * @param context コンテキスト
     */
    protected void fireLinkageAutoEvent(T event, C context) {
        /*
         * 現在のstate遷移キャンセルの場合、何もしない
         */
        if (isGuarded(event, context)) {
            // The status is read after fireAutoEvent, so a guard raised during those nested calls
            // stops this step too.
            return;
        }

        Set<M> linkageParentfsms = getParentStateEngine();

        if (linkageParentfsms != null) {
            for (M parentStateEngine : linkageParentfsms) {
                // Auto triggers found on each parent's current state are processed by this engine,
                // not by the parent. Unlike fireAutoEvent, every one is tried, with no stop on a
                // state change.
                for (Transition<M, S, T, C> trans :
                        parentStateEngine.getData().read().currentRawState().getAllTransitions()) {
                    if (trans.getTrigger().isAutoTrigger()) {
                        getThis().processEvent(trans.getTrigger().getTriggerId(), context);
                    }
                }
            }
        }
    }

    /**
     * 現在の状態ステートIDを取得します。
     *
     * @return 現在の状態ステートID
     */
    @Override
    public S getCurrentState() {
        return data.read().currentState();
    }

    /**
     * ステートエンジン自身を返します。
     *
     * @return ステートエンジン自身
     */
    @Override
    public M getThis() {
        // Unchecked cast, valid only when the concrete class is the M it declares in its type
        // parameters.
        return (M) this;
    }

    /**
     * ステートエンジンが初期状態であるかの判断を行います。
     *
     * @return ステートエンジンが初期状態か否か
     */
    @Override
    public boolean isInitialized() {
        // True whenever the current state is not marked as a start state. A fresh engine reads its
        // configured initial state, so it counts as initialized only if that state is not a start
        // state.
        return !data.read().currentRawState().isStartState();
    }

    /**
     * ステートマシンが最終状態であるかの判断を行います。
     *
     * @return ステートマシンが最終状態か否か
     */
    @Override
    public boolean isFinal() {
        return data.read().currentRawState().isFinalState();
    }

    /**
     * ステートエンジンの設定クラスを取得する
     *
     * @return ステートエンジン設定クラス
     */
    @Override
    public StateEngineConfig<M, S, T, C> getStateEngineConfig() {
        return stateEngineConfig;
    }

    /**
     * ステートエンジンの設定クラスを設定する
     *
     * @param stateEngineConfig ステートエンジン設定クラス
     */
    public void setStateEngineConfig(StateEngineConfig<M, S, T, C> stateEngineConfig) {
        this.stateEngineConfig = stateEngineConfig;
    }

    protected void beforeSubStateEngineInitializeBegin(
            S parentState, M subEngine, T event, C context) {
        if (log.isDebugEnabled()) {
            log.debug("==========サブ　State初期化開始===========");
            log.debug("      親状態：" + subEngine.getStateEngineConfig().getMachineId());
            log.debug("      サブ State ID：" + subEngine.getStateEngineConfig());
            log.debug("      サブState状態：" + subEngine.getCurrentState());
        }
    }

    protected void afterSubStateEngineInitializeBegin(S parentState, M subEngine, T event, C context) {

        if (log.isDebugEnabled()) {
            log.debug("==========サブ　State初期化終了===========");
            log.debug("      親状態：" + subEngine.getStateEngineConfig().getMachineId());
            log.debug("      サブState ID：" + getCurrentState());
            log.debug("      サブState状態：" + subEngine.getCurrentState());
        }
    }

    protected void beforeTransitionBegin(S fromState, T event, C context) {
        if (log.isDebugEnabled()) {
            log.debug("==========State処理開始===========");
            log.debug("      StateID：" + getStateEngineConfig().getMachineId());
            log.debug("      現在状態：" + getCurrentState());
            log.debug("      イベント：" + event);

        }
    }

    protected void afterTransitionSucceeded(S fromState, S toState, T event, C context) {

        if (log.isDebugEnabled()) {
            log.debug("==========状態遷移成功===========");
            log.debug("      prev状態：" + fromState);
            log.debug("      現在状態：" + getCurrentState());
            log.debug("      イベント：" + event);
        }

    }

    protected void afterTransitionEnd(S fromState, S toState, T event,
                                      C context) {
        if (log.isDebugEnabled()) {
            log.debug("==========State処理終了===========");
            log.debug("      StateID：" + getStateEngineConfig().getMachineId());
            if (isGuarded(event, context)) {
                log.debug("      Stateがブロックされている。");
            }
        }
    }

    protected void afterTransitionDeclined(S fromState, T event, C context) {
        if (log.isDebugEnabled()) {

            if (log.isDebugEnabled()) {
                log.debug("==========状態遷移失敗：===========");
                log.debug("      prev状態：" + fromState);
                log.debug("      現在状態：" + getCurrentState());
                log.debug("      イベント：" + event);
            }
        }
    }

    /**
     * Sub状態マシンを設定する
     *
     * @param subStateEngine Sub状態マシン
     */
    @Override
    public void setSubStateEngine(Map<S, Set<M>> subStateEngine) {
        this.subStateEngine = subStateEngine;
    }


    /**
     * Sub状態マシンを取得する
     */
    @Override
    public Set<M> getSubStateEngine(S stateId) {
        // Null either when no map is set or when the state has no entry.
        return subStateEngine != null ? subStateEngine.get(stateId) : null;
    }

    @Override
    public Set<M> getParentStateEngine() {
        return parentStateEngine;
    }

    @Override
    public void setParentStateEngine(Set<M> parentStateEngine) {
        this.parentStateEngine = parentStateEngine;
    }

    @Override
    public Set<M> getLinkageEventStateEngine(T event) {
        return linkageEventStateEngineMap != null ? linkageEventStateEngineMap.get(event) : null;
    }

    @Override
    public void setLinkageEventStateEngine(Map<T, Set<M>> linkageStateEngine) {
        this.linkageEventStateEngineMap = linkageStateEngine;
    }

    @Override
    public String getMachineId() {
        return stateEngineConfig.getMachineId();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // If the clone succeeds, the copy shares the same config, maps and data object, and so the
        // same stored values under the same machine id.
        return super.clone();
    }

    @Override
    public StateEngineData<M, S, T, C> getData() {
        return data;

    }

    @Override
    public Map<String, M> getOtherStateEngine() {
        return otherStateEngine;
    }

    @Override
    public void setOtherStateEngine(Map<String, M> others) {
        this.otherStateEngine = others;
    }

    @Override
    public S getPreState() {
        return data.read().preState();
    }

    @Override
    public Set<M> getLinkageAllStateEngine() {
        if (linkageEventStateEngineMap != null) {
            Collection<Set<M>> colls = this.linkageEventStateEngineMap.values();
            // Merges the linked engines of every event into one set, so an engine linked to
            // several events appears once. Returns null, not an empty set, when no map is set.
            Set<M> ret = Sets.newHashSet();
            for (Set<M> m : colls) {
                ret.addAll(m);
            }
            return ret;
        } else {
            return null;
        }
    }
}
