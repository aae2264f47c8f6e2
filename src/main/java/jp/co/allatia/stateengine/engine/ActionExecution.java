package jp.co.allatia.stateengine.engine;

import java.io.Serializable;

/**
 * StateEngineの実行行為を抽象化するインタフェースです。Actionはこのインタフェースを必ず実装する必要があります。
 *
 * @param <M> ステートエンジンタイプ
 * @param <S> ステートIDタイプ
 * @param <T> イベントタイプ
 * @param <C> コンテキストタイプ
 */
public interface ActionExecution<M extends StateEngine<M, S, T, C>, S, T, C> extends Serializable {
    /**
     * ステートエンジンの実行行為を抽象化する
     *
     * @param stateEngine 実行対象のステートエンジン
     * @param event       ステートエンジンに処理させるイベント
     * @param context     コンテキスト
     */
    void execute(M stateEngine, T event, C context);
}
