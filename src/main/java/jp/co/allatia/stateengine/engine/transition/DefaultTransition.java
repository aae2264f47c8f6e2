/*
 * Links a source state to a target state for one trigger, gated by a condition on the user
 * context. When doTransit runs and the condition holds, a guard target only sets the engine status
 * to GUARDED. Any other target marks the shared result as succeeded with that target, which
 * DefaultState then commits as the current state. The trigger is read on every call and the target
 * whenever the condition holds, so both must be set first.
 */
package jp.co.allatia.stateengine.engine.transition;

import jp.co.allatia.stateengine.engine.StateContext;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.StateEngineStatus;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.trigger.Trigger;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.condition.Conditions;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * デフォルトトランジションクラス
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public class DefaultTransition<M extends StateEngine<M, S, T, C>, S, T, C> implements MutableTransition<M, S, T, C> {

    private static final long serialVersionUID = -8008378833037363115L;

    /**
     * 元ステート
     */
    private State<M, S, T, C> sourceState;

    /**
     * 移動先ステート
     */
    private State<M, S, T, C> targetState;

    /**
     * イベントを表す。
     */
    private Trigger<M, S, T, C> event;

    /**
     * コンテキストをもとに動作制御する。
     */
    private Condition<C> condition = Conditions.always();

    @Override
    public State<M, S, T, C> getSourceState() {
        return sourceState;
    }

    @Override
    public State<M, S, T, C> getTargetState() {
        return targetState;
    }

    @Override
    public Condition<C> getCondition() {
        return condition;
    }

    @Override
    public void setSourceState(State<M, S, T, C> state) {
        sourceState = state;
    }

    @Override
    public void setTargetState(State<M, S, T, C> state) {
        targetState = state;
    }

    /**
     * Replaces the default from Conditions.always(); doTransit calls execute on this value, so it
     * must not be null.
     */
    @Override
    public void setCondition(Condition<C> condition) {
        this.condition = condition;
    }

    @Override
    public void setTrigger(Trigger<M, S, T, C> event) {
        this.event = event;
    }

    @Override
    public Trigger<M, S, T, C> getTrigger() {
        return this.event;
    }

    /**
     * A GUARDED status, once written, is kept: an external trigger does not replace it with
     * FIRED_EXTERNAL.
     */
    @Override
    public void doTransit(StateContext<M, S, T, C> stateContext) {

        //コンテキストに応じて
        if (condition.execute(stateContext.getContext())) {

            //ガードステートは特殊処理
            if (targetState.isGuardState()) {
                //Guard ステートであれば、ステータスをガード中にするだけ。
                stateContext.getStateEngineData().write().status(StateEngineStatus.GUARDED);

            } else {
                //遷移可能を結果に設定。ターゲットステートも合わせて設定。
                stateContext.getResult().setSuccessed(true).setTargetState(targetState);
            }

        }

        //外部トリガーなら外部からの発動と解釈
        if (event.isExternalTrigger() && stateContext.getStateEngineData().read().status() != StateEngineStatus.GUARDED) {
            // This runs whether or not the condition held, so an external trigger marks the engine
            // FIRED_EXTERNAL even when this transition does not fire. The status is read after the
            // guard branch, so a GUARDED status written just above is kept.
            stateContext.getStateEngineData().write().status(StateEngineStatus.FIRED_EXTERNAL);
        }

    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
