package jp.co.allatia.stateengine.engine;

import jp.co.allatia.stateengine.engine.state.State;

/**
 * statemachineのデータ 現在状態等を保持するように
 * 
 * @param <M> マシン
 * @param <S> 状態（State）
 * @param <T> イベント
 * @param <C> 呼び出しコンテクスト
 */
public interface StateEngineData<M extends StateEngine<M, S, T, C>, S, T, C> extends Cloneable
{
    /**
     * 読み込む
     * 
     * @return Reader
     */
    Reader<M, S, T, C> read();

    /**
     * 書き込む
     * 
     * @return Writer
     */
    Writer<M, S, T, C> write();

    /**
     * 読む機能を備えたインターフェース
     * 
     * @param <M> マシン
     * @param <S> 状態（State）
     * @param <T> イベント
     * @param <C> 呼び出しコンテクスト
     */
    interface Reader<M extends StateEngine<M, S, T, C>, S, T, C>
    {
        S currentState();

        /**
         * 現在要素（生データ）
         * 
         * @return raw
         */
        State<M, S, T, C> currentRawState();
        
        /**
         * Looks up the state object that belongs to the given state value.
         */
        State<M, S, T, C> rawStateFrom(S state);

        /**
         * ステータス
         * 
         * @return ステータス
         */
        StateEngineStatus status();
        
        /**
         * 前の状態
         * 
         * @return State
         */
        S preState();

    }

    /**
     * 書く機能を備えたインターフェース
     * 
     * @param <M> マシン
     * @param <S> 状態（State）
     * @param <T> イベント
     * @param <C> 呼び出しコンテクスト
     */
    interface Writer<M extends StateEngine<M, S, T, C>, S, T, C>
    {
        /**
         * 現在状態
         * 
         * @param state 現在状態
         */
        void currentState(S state);
        
        /**
         * ステータス
         * 
         * @param status ステータス
         */
        void status(StateEngineStatus status);
                
        /**
         * 前状態
         * 
         * @param state 前状態
         */
        void preState(S state);
    }

}
