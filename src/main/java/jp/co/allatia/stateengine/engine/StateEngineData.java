package jp.co.allatia.stateengine.engine;

import jp.co.allatia.stateengine.engine.state.State;

/**
 * Stateエンジンデータコンテキスト
 */
public interface StateEngineData<M extends StateEngine<M, S, T, C>, S, T, C> extends Cloneable {

	/**
	 * 読み込み用のインターフェースを返す。
	 * 
	 * @return {@link Reader}
	 */
	Reader<M, S, T, C> read();

	/**
	 * 書き込み用のインターフェースを返す。
	 * 
	 * @return {@link Writer}
	 */
	Writer<M, S, T, C> write();

	/**
	 * Stateエンジンデータ読み込みインターフェース
	 */
	public interface Reader<M extends StateEngine<M, S, T, C>, S, T, C> {

		/**
		 * 現在のstate ID
		 */
		public S currentState();

		/**
		 * 現在のステートオブジェクトを取得する
		 */
		public State<M, S, T, C> currentRawState();

		/**
		 * 指定の状態のステートオブジェクトを返す。
		 * 
		 * @param fromState
		 * @return State State<M, S, T, C>
		 */
		public State<M, S, T, C> rawStateFrom(S fromState);

		/**
		 * マシンステータスを返す。
		 */
		public StateEngineStatus status();

		/**
		 * 前のステートIDを取得する
		 */
		public S preState();

	}

	/**
	 * Stateエンジン書き込みインターフェース
	 */
	public interface Writer<M extends StateEngine<M, S, T, C>, S, T, C> {

		/**
		 * 現在のstate IDを変更する
		 * 
		 * @param state
		 */
		public void currentState(S state);

		/**
		 * マシンステータスを変更する。
		 * 
		 * @param status
		 */
		public void status(StateEngineStatus status);

		/**
		 * 前のステートIDを設定する
		 * 
		 * @param state
		 */
		public void preState(S state);

	}
	
}
