/*
 * Runs one event across a group of engines. It snapshots each engine's state, announces start,
 * initializes parentless engines that are still at a start state, and passes the event to every
 * engine whose current state accepts it as an external trigger. It then announces the end,
 * snapshots final states and statuses, and classifies the outcome. If an engine lands in a final
 * state during initialization or event passing, every engine is cleared and both steps run again.
 * The snapshot maps are instance fields, overwritten per machine id on each call.
 */
package jp.co.allatia.stateengine.engine;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.engine.engineevent.EngineEndEvent;
import jp.co.allatia.stateengine.engine.engineevent.EngineStartEvent;
import jp.co.allatia.stateengine.engine.engineevent.StateChangeEvent;
import jp.co.allatia.stateengine.engine.trigger.Trigger;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.listener.Subject;

import org.apache.commons.collections.CollectionUtils;

/**
 * {@link StateEngineProcessor}の実装クラスです。
 *
 */
public class DefaultStateEngineProcessor<M extends StateEngine<M, S, T, C>, S, T, C>
        extends Subject implements StateEngineProcessor<M, S, T, C> {

    protected Map<String, StateEngine<M, S, T, C>> stateEngineGroups;
    /**
     * Machine id to current state, taken at the start of process and compared with
     * finallytEngineStatus.
     */
    protected Map<String, S> firstEngineStatus = Maps.newHashMap();
    protected Map<String, S> finallytEngineStatus = Maps.newHashMap();

    /**
     * Machine id to status after processing; judegEngineStatus reads only this map.
     */
    protected Map<String, StateEngineStatus> engineStatus = Maps.newHashMap();

    /**
     * @param stateEngineGroups ステートマシングループ
     */
    public DefaultStateEngineProcessor(Map<String, StateEngine<M, S, T, C>> stateEngineGroups) {
        this.stateEngineGroups = stateEngineGroups;
    }

    /**
     * イベントがトリガーし、ステートエンジンを実行する。
     *
     * @param event   イベント
     * @param context コンテキスト
     */
    @Override
    public StateEngineResult process(T event, C context) {

        if (stateEngineGroups == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "実行エンジンありません");
        }

        // 各ステートの開始時点での状態を記録しておく。
        this.preProcessEvent(event, context);

        // 初期化
        this.initialize(event, context);

        // 通常イベント処理
        this.processEvent(event, context);

        // 処理終了時の状態を記録しておく。
        this.afterProcessEvent(event, context);

        // 処理結果判定（Blocked、Changed、No Changed）
        return this.judegEngineStatus(context);

    }

    /**
     * 初期化
     *
     * @param event
     * @param context
     */
    protected void initialize(T event, C context) {
        boolean finalSate = false;
        for (StateEngine<M, S, T, C> fsm : stateEngineGroups.values()) {

            // 初期化済みのステートマシンは対象外となる
            if (fsm.isInitialized()) {
                continue;
            }

            // 初期化対象外のステートマシンは対象外となる
            if (this.isInitializeAble(event, context, fsm)) {

                // ステートマシンの初期化
                fsm.processEvent(
                        fsm.getStateEngineConfig().getInitialTrigger().getTriggerId(),
                        context);

                // The first engine to end in a final state stops the loop, skipping the rest.
                // withFinalSate then resets every engine and reruns.
                if (fsm.isFinal()) {
                    finalSate = true;
                    break;
                }
            }
        }
        if (finalSate) {
            this.withFinalSate(event, context);
        }
    }

    /**
     * プロセス開始前処理
     *
     * @param event
     * @param context
     */
    protected void preProcessEvent(T event, C context) {

        // ステートマシングループ内最初のステートを記録しておく。
        this.firstEngineStatus();

        // An anonymous EngineStartEvent subtype, delivered to listeners through Subject.fireEvent.
        this.fireEvent(new EngineStartEvent<EngineStartEvent>() {}, context);

    }

    /**
     * ステートマシングループ内最初のステートを記録しておく。
     */
    protected void firstEngineStatus() {
        for (StateEngine<M, S, T, C> fsm : stateEngineGroups.values()) {
            // 各ステートエンジンの最初のステートを記録しておく。
            this.firstEngineStatus.put(fsm.getStateEngineConfig().getMachineId(), fsm.getCurrentState());

            // 各ステートエンジンのステータスを記録しておく
            fsm.getData().write().status(
                    fsm.getData().read().currentRawState().isStartState() ? StateEngineStatus.NOT_INITIALIZED : StateEngineStatus.INITIALIZED
            );
        }
    }

    /**
     * ステートマシングループ内最終ステートを記録しておく。
     */
    protected void finallytEngineStatus() {
        for (StateEngine<M, S, T, C> fsm : stateEngineGroups.values()) {
            // 各ステートエンジンの最終ステートを記録しておく。
            this.finallytEngineStatus.put(fsm.getStateEngineConfig().getMachineId(), fsm.getCurrentState());

            // 各ステートエンジンのステータスを記録しておく
            this.engineStatus.put(fsm.getStateEngineConfig().getMachineId(), fsm.getData().read().status());
        }
    }

    /**
     * イベント処理
     *
     * @param event
     * @param context
     */
    protected void processEvent(T event, C context) {
        boolean finalSate = false;
        for (StateEngine<M, S, T, C> fsm : stateEngineGroups.values()) {
            // 処理対象外のステートエンジンは対象外となる。
            if (!this.isFireAbleExternalTrigger(event, fsm)) {
                continue;
            }

            // ステートマシンからイベント処理
            fsm.processEvent(event, context);

            // 最終ステートに達した場合はループを抜けて再初期化する
            if (fsm.isFinal()) {
                finalSate = true;
                break;
            }
        }
        if (finalSate) {
            this.withFinalSate(event, context);
        }
    }

    /**
     * プロセス終了時処理
     *
     * @param context
     * @return
     */
    protected StateEngineResult judegEngineStatus(C context) {

        // engineStatus内にGUARDEDがあった場合は処理中止とする。
        if (this.engineStatus.containsValue(StateEngineStatus.GUARDED)) {
            // GUARDED anywhere wins. For example, statuses {A: GUARDED, B: FIRED_EXTERNAL} give
            // BLOCKED.
            return StateEngineResult.BLOCKED;
        }

        // 外部イベントが発生している場合、状態変化の有無を確認する。
        if (this.engineStatus.containsValue(StateEngineStatus.FIRED_EXTERNAL)) {
            // 処理前の状態を比べる
            if (this.finallytEngineStatus.equals(this.firstEngineStatus)) {
                // Map equality compares every machine id's state. For example, {A: s1, B: s2} both
                // before and after gives FIRED_NO_CHANGED, any difference gives CHANGED, and a run
                // with neither status gives EMPTY.
                return StateEngineResult.FIRED_NO_CHANGED;
            } else {
                onStateChanged(context);
                return StateEngineResult.CHANGED;
            }
        }
        return StateEngineResult.EMPTY;
    }

    /**
     * 最終ステートが発生した場合、ステートエンジンの状態をNOT_INITIALIZEDに戻し、また初期化処理を実行する。
     *
     * @param event
     * @param context
     */
    protected void withFinalSate(T event, C context) {
        // Clearing the stored current state makes each engine read its configured initial state
        // again before initialization reruns.
        this.clearStateEngineStatus();

        // 初期化
        this.initialize(event, context);

        // 通常イベント処理
        this.processEvent(event, context);

    }

    /**
     * ステートエンジンの状態をNOT_INITIALIZEDに戻す。
     */
    protected void clearStateEngineStatus() {
        for (StateEngine<M, S, T, C> fsm : stateEngineGroups.values()) {
            fsm.getData().write().status(StateEngineStatus.NOT_INITIALIZED);
            fsm.getData().write().currentState(null);
        }
    }

    /**
     * プロセス終了後処理
     *
     * @param event
     * @param context
     */
    protected void afterProcessEvent(T event, C context) {

        // ステートエンジン実行終了メッセージ
        this.fireEvent(new EngineEndEvent<EngineEndEvent>() {}, context);

        // 処理終了時の状態を記録しておく。
        this.finallytEngineStatus();
    }

    /**
     * 自分実行可能のステートマシンか否かを判断する
     *
     * @param event   イベント
     * @param context コンテキスト
     * @param fsm     ステートマシン
     * @return 実行可能
     */
    protected boolean isInitializeAble(T event, C context, StateEngine<M, S, T, C> fsm) {
        // Engines whose config lists parent engines are skipped here.
        return CollectionUtils.isEmpty(fsm.getStateEngineConfig().getParentStateEngine());
    }

    /**
     * 外部イベントが自分可能のか判断する
     *
     * @param event       イベント
     * @param stateEngine ステートマシン
     * @return 外部イベントか否か
     */
    protected boolean isFireAbleExternalTrigger(T event, StateEngine<M, S, T, C> stateEngine) {
        Trigger<M, S, T, C> t = (Trigger) stateEngine.getData().read().currentRawState()
                .getAcceptableEvents().get(event);

        // A state that does not list the event, or lists it as a non-external trigger, does not
        // receive it.
        return t == null ? false : t.isExternalTrigger();
    }

    /**
     * エンジングループ内のいずれか状態がChangedの場合、フックタイミングを作成する
     *
     * @param context コンテキスト
     */
    protected void onStateChanged(C context) {
        for (Map.Entry<String, S> entry : firstEngineStatus.entrySet()) {
            // One StateChangeEvent per machine id whose state differs. For example, A going s1→s2
            // and B staying at s3 give a single event for A, with previous s1 and last s2.
            if (!this.finallytEngineStatus.get(entry.getKey()).equals(entry.getValue())) {
                fireEvent(new StateChangeEvent<StateChangeEvent, S>() {
                    @Override
                    public String getMachineId() {
                        return entry.getKey();
                    }

                    @Override
                    public S getPreStateId() {
                        return entry.getValue();
                    }

                    @Override
                    public S getLstStateId() {
                        return finallytEngineStatus.get(entry.getKey());
                    }
                }, context);
            }
        }
    }

}
