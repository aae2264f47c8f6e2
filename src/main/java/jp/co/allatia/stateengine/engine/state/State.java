package jp.co.allatia.stateengine.engine.state;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.engine.StateContext;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.transition.Transition;
import jp.co.allatia.stateengine.engine.trigger.Trigger;

/**
 * ステートクラス
 *
 * @param <M> ステートマシン
 * @param <S> ステートIDの型
 * @param <T> イベントIDの型
 * @param <C> コンテキストの型
 */
public interface State<M extends StateEngine<M, S, T, C>, S, T, C> extends Serializable {

    /**
     * ステートID
     *
     * @return the stateId
     */
    S getStateId();

    /**
     * 自分自身を返却する。
     *
     * @return 自分自身
     */
    State<M, S, T, C> getThis();

    /**
     * 終了ステートか否かを確認する。
     *
     * @return 終了ステートならtrue
     */
    boolean isFinalState();

    /**
     * ガードステートか否かを確認する
     *
     * @return ガードステートならtrue
     */
    boolean isGuardState();

    /**
     * 開始ステートか否かを確認する
     *
     * @return 開始ステートならtrue
     */
    boolean isStartState();

    /**
     * 実行したイベントに対応するトランジションを試し、動作可能なものがあれば実行する。
     *
     * @param ctx ステートコンテキスト
     */
    void tryTransition(StateContext<M, S, T, C> ctx);

    /**
     * ステートのステータスを取得する。
     *
     * @return ステートのステータス
     */
    StateStatus getStateStatus();

    /**
     * このステートのトランジション一覧を取得する。
     * <p>
     * 参照やこのステートに対する処理のロックは行わない（つまり参照者毎に処理するトランジションが異なる場合があるリスクがある）事に注意すること。<br>
     * また返されるのはリストコピーなので、リストから要素を増減させてもこのステートの動作には影響しない。
     *
     * @return トランジション一覧
     */
    List<Transition<M, S, T, C>> getAllTransitions();

    /**
     * このステートが動作可能なイベント一覧を取得する。
     *
     * @return 動作可能なイベント一覧
     */
    Map<T, Trigger<M, S, T, C>> getAcceptableEvents();

}
