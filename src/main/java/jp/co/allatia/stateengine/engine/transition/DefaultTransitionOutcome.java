package jp.co.allatia.stateengine.engine.transition;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.State;

/**
 * デフォルトのトランジション結果<br>
 * - 条件を満たしたか<br>
 * - 移動先ステートがわかるか<br>
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public class DefaultTransitionOutcome<M extends StateEngine<M, S, T, C>, S, T, C> implements
        TransitionOutcome<M, S, T, C> {

    /**
     * 結果
     */
    private boolean succeeded;

    /**
     * 移動先ステート<br>
     * <parglist>
     * <pargraph>- 移動先ステートで明確に動作禁止にする（ガードステートなど）、移動先が分からない場合などはnullを設定する</pargraph>
     * </parglist>
     */
    private State<M, S, T, C> targetState;

    /**
     * コンストラクタ
     *
     * @param succeeded 結果
     */
    public DefaultTransitionOutcome(boolean succeeded) {
        // The target state starts as null and stays null unless setTargetState is called, as for a
        // guard state or an unknown target.
        this.succeeded = succeeded;
    }

    @Override
    public boolean isSucceeded() {
        return succeeded;
    }

    @Override
    public TransitionOutcome<M, S, T, C> setSuccessed(boolean succeeded) {
        // Returns this so the call can be chained with setTargetState, as doTransit does.
        this.succeeded = succeeded;
        return this;
    }

    @Override
    public TransitionOutcome<M, S, T, C> setTargetState(State<M, S, T, C> targetState) {
        this.targetState = targetState;
        return this;
    }

    @Override
    public State<M, S, T, C> getTargetState() {
        // May be null when the outcome did not succeed; read it only after isSucceeded returns
        // true.
        return targetState;
    }
}
