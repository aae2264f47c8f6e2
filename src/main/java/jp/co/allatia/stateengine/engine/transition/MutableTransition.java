package jp.co.allatia.stateengine.engine.transition;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.trigger.Trigger;
import jp.co.allatia.stateengine.model.condition.Condition;

/**
 * 設定可能トランジション
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public interface MutableTransition<M extends StateEngine<M, S, T, C>, S, T, C> extends
        Transition<M, S, T, C> {

    /**
     * 元ステートを設定する。
     *
     * @param state 元ステート
     */
    void setSourceState(State<M, S, T, C> state);

    /**
     * 移動先ステートを設定する。
     *
     * @param state 移動先ステート
     */
    void setTargetState(State<M, S, T, C> state);

    /**
     * トリガーを設定する。
     *
     * @param event トリガー
     */
    void setTrigger(Trigger<M, S, T, C> event);

    /**
     * 条件を設定する。
     * @param condition 条件
     */
    void setCondition(Condition<C> condition);
}
