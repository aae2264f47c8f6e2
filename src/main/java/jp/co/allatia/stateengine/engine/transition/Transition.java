package jp.co.allatia.stateengine.engine.transition;

import java.io.Serializable;

import jp.co.allatia.stateengine.engine.StateContext;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.trigger.Trigger;
import jp.co.allatia.stateengine.model.condition.Condition;

/**
 * トランジション
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public interface Transition<M extends StateEngine<M, S, T, C>, S, T, C> extends Serializable {

    /**
     * 元ステートを取得する。
     *
     * @return 元ステート
     */
    State<M, S, T, C> getSourceState();

    /**
     * 移動先ステートを取得する。
     *
     * @return 移動先ステート
     */
    State<M, S, T, C> getTargetState();

    /**
     * トリガーを取得する。
     *
     * @return トリガー
     */
    Trigger<M, S, T, C> getTrigger();

    /**
     * 条件を取得する。
     *
     * @return 条件
     */
    Condition<C> getCondition();

    /**
     * このトランジションを実行し、結果をステートコンテキストに設定する。
     *
     * @param stateContext ステートコンテキスト
     */
    void doTransit(StateContext<M, S, T, C> stateContext);
}
