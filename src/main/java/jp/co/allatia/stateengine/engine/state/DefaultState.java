/*
 * Represents one state of the engine: it keeps its id, a single status value and the transitions
 * that leave it, grouped by event id in the order they were added. Setup code calls
 * addTransitionOn and then configures the returned transition. At run time tryTransition takes the
 * transitions for the context's trigger and runs them in that order until one reports success. The
 * transition map is created lazily, so the read methods return empty lists until the first
 * transition is added.
 */
package jp.co.allatia.stateengine.engine.state;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.engine.StateContext;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.transition.DefaultTransition;
import jp.co.allatia.stateengine.engine.transition.MutableTransition;
import jp.co.allatia.stateengine.engine.transition.Transition;
import jp.co.allatia.stateengine.engine.trigger.DefaultTrigger;
import jp.co.allatia.stateengine.engine.trigger.Trigger;
import jp.co.allatia.stateengine.engine.trigger.TriggerKind;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * デフォルトステートクラス
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public class DefaultState<M extends StateEngine<M, S, T, C>, S, T, C> implements MutableState<M, S, T, C> {

    private static final long serialVersionUID = -1077587547802571214L;

    /**
     * ステートID
     */
    protected final S stateId;

    /**
     * ステートIDからのトランジション <br/>
     * <parglist>
     * <pargraph>- transitions == null かつ getTransitions()以外のメソッドを呼び出された場合、Transitionが未定義と見なし、空リストを提供してください。</pargraph>
     * </parglist>
     */
    protected LinkedListMultimap<T, Transition<M, S, T, C>> transitions;

    /**
     * ステートステータス
     */
    protected StateStatus stateStatus = StateStatus.COMMON;

    /**
     * 動作可能イベント
     */
    private Map<T, Trigger<M, S, T, C>> acceptableEvents;

    /**
     * コンストラクタ
     * @param stateId ステートID
     */
    public DefaultState(S stateId) {
        super();
        this.stateId = stateId;
    }

    @Override
    public S getStateId() {
        return stateId;
    }

    /**
     * Builds a DefaultTransition whose source is this state and whose trigger combines the event
     * id and kind, then files it under the event. The caller must still set a target state on the
     * returned object, because doTransit reads it whenever the condition holds. Several
     * transitions may share one event.
     */
    @Override
    public MutableTransition<M, S, T, C> addTransitionOn(T event, TriggerKind triggerKind) {
        MutableTransition<M, S, T, C> newTransition = newTransition();
        newTransition.setSourceState(this);
        newTransition.setTrigger(newTrigger(event, triggerKind));
        getTransitions().put(event, newTransition);
        return newTransition;
    }

    private MutableTransition<M, S, T, C> newTransition() {
        return new DefaultTransition<M, S, T, C>();
    }

    private Trigger<M, S, T, C> newTrigger(T event, TriggerKind triggerKind) {
        return new DefaultTrigger<M, S, T, C>(event, triggerKind);
    }

    /**
     * トランジション一覧を取得する。
     * <p>
     * トランジション一覧が無い場合には、新しくインスタンスを生成して返却する。
     *
     * @return トランジション一覧
     */
    private LinkedListMultimap<T, Transition<M, S, T, C>> getTransitions() {
        // Only addTransitionOn and getAcceptableEvents reach this, so the reading methods can
        // check the field for null and return empty lists without allocating a map.
        if (transitions == null) {
            transitions = LinkedListMultimap.create();
        }
        return transitions;
    }

    @Override
    public List<Transition<M, S, T, C>> getAllTransitions() {
        if (transitions == null) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(getTransitions().values());
    }
    
    @Override
    public State<M, S, T, C> getThis() {
        return this;
    }

    /**
     * イベントに対応するトランジション一覧を取得する。
     *
     * @param event イベントID
     * @return 取得したトランジション一覧
     */
    public List<Transition<M, S, T, C>> getTransitions(T event) {
        if (transitions == null) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(getTransitions().get(event));
    }

    @Override
    public void tryTransition(StateContext<M, S, T, C> stateContext) {

        //イベントに対応するトランジションを順次試す。
        List<Transition<M, S, T, C>> transitions = getTransitions(stateContext.getTrigger());
        // For an event with transitions A then B, B runs only if A leaves the shared result
        // unsucceeded.
        for (Transition<M, S, T, C> transition : transitions) {

            //ひとつトランジションを実行する。
            transition.doTransit(stateContext);

            // Every doTransit call in this loop writes to the same result object in the context. A
            // transition into a guard state only writes the GUARDED status and does not set
            // success, so the loop moves on to the next transition.
            if (stateContext.getResult().isSucceeded()) {
                //成功したら確定する。
                stateContext.getStateEngineData().write().currentState(transition.getTargetState().getStateId());

                //成功したらループを抜ける。
                break;
            }
        }
    }

    @Override
    public Map<T, Trigger<M, S, T, C>> getAcceptableEvents() {
        // The map is built on the first call, and that same unmodifiable map is returned on later
        // calls. Keys are trigger ids; when several transitions share an id, the trigger of the
        // one added last is kept, because put overwrites earlier entries.
        if (acceptableEvents == null) {
            Map<T, Trigger<M, S, T, C>> events = Maps.newHashMap();
            for (Transition<M, S, T, C> ts : getTransitions().values()) {
                events.put(ts.getTrigger().getTriggerId(), ts.getTrigger());
            }

            //書き込み保護。
            acceptableEvents = Collections.unmodifiableMap(events);
        }

        return acceptableEvents;
    }

    @Override
    public boolean isFinalState() {
        return (stateStatus == StateStatus.FINAL);
    }

    @Override
    public StateStatus getStateStatus() {
        return stateStatus;
    }

    @Override
    public boolean isStartState() {
        return (stateStatus == StateStatus.START);
    }

    /**
     * Each is-method compares against a single constant, so at most one of start, guard and final
     * can be true. A new state is COMMON and answers false to all three.
     */
    @Override
    public void setStateStatus(StateStatus status) {
        stateStatus = status;
    }

    @Override
    public boolean isGuardState() {
        return (stateStatus == StateStatus.GUARD);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
