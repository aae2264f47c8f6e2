package jp.co.allatia.stateengine.builders;

import jp.co.allatia.stateengine.engine.StateEngine;

/**
 * When。
 *
 * @param <C> 共通コンテキスト共通定義クラス。
 * @param <S> 状態ID(state_id)の型。
 * @param <T> トリガータイプ(イベントタイプ)の型。
 * @param <M> ステートマシン型。
 */
public interface When<M extends StateEngine<M,S, T, C>,S, T, C> {
}
