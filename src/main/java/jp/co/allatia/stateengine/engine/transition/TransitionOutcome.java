package jp.co.allatia.stateengine.engine.transition;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.State;

/**
 * トランジションの結果<br>
 * - 移動ができるか<br>
 * - 移動先ステートはわかるか（わからなくてもいい）<br>
 * - 動作中止すべきか<br>
 * - 後続のトランジションに進むべきか<br>
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public interface TransitionOutcome<M extends StateEngine<M, S, T, C>, S, T, C> {

    /**
     * 処理が成功したか否かを確認する。
     *
     * @return 成功したならtrue
     */
    boolean isSucceeded();

    /**
     * 処理が成功したかを設定する。
     *
     * @param succeeded 処理結果
     * @return 設定したトランジション結果
     */
    TransitionOutcome<M, S, T, C> setSuccessed(boolean succeeded);

    /**
     * 処理成功時の場合、次のステートを設定する。
     *
     * @param targetState 移動先ステートを設定
     * @return 設定したトランジション結果
     */
    TransitionOutcome<M, S, T, C> setTargetState(State<M, S, T, C> targetState);

    /**
     * 処理成功時の場合、次のステートを取得する。
     *
     * @return 処理成功の場合には次のステートを取得。失敗の場合には不定。
     */
    State<M, S, T, C> getTargetState();

}
