package jp.co.allatia.stateengine.builders;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.trigger.TriggerKind;

/**
 * To
 *
 * @param <C> 共通コンテキスト共通定義クラス。
 * @param <S> 状態ID(state_id)の型。
 * @param <T> トリガータイプ(イベントタイプ)の型。
 * @param <M> ステートマシン型
 */
public interface To<M extends StateEngine<M,S, T, C>,S, T, C> {
	/**
	 * FluentAPIメソッド。遷移条件と遷移種類を登録する。
	 *
	 * @param event 遷移条件。
	 * @param kind 遷移種類。
	 * @return On
	 */
    On<M,S, T, C> on(T event, TriggerKind kind);
}
