package jp.co.allatia.stateengine.engine;

/**
 * エンジンステータス
 */
public enum StateEngineStatus {

	/**
	 * 初期化未完
	 */
	NOT_INITIALIZED,

	/**
	 * 初期化完了
	 */
	INITIALIZED,

	/**
	 * 他のステートエンジンから遷移
	 */
	FIRED_EXTERNAL,

	/**
	 * Stateブロック
	 */
	GUARDED;

}
