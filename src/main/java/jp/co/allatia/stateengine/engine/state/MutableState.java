package jp.co.allatia.stateengine.engine.state;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.transition.MutableTransition;
import jp.co.allatia.stateengine.engine.trigger.TriggerKind;

/**
 * 変更可能ステート
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public interface MutableState<M extends StateEngine<M, S, T, C>, S, T, C> extends State<M, S, T, C> {

    /**
     * ステートステータスを設定する。
     *
     * @param status ステータス
     */
    void setStateStatus(StateStatus status);

    /**
     * トリガーに対してトランジションを追加する。
     * @param event トリガー
     * @param triggerKind トリガーの種類
     * @return 追加したトランジション
     */
    MutableTransition<M, S, T, C> addTransitionOn(T event, TriggerKind triggerKind);
}
