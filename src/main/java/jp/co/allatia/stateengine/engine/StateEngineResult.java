package jp.co.allatia.stateengine.engine;

/**
 * 処理結果
 */
public enum StateEngineResult {
	/**
	 * 結果が空
	 */
	EMPTY,
	/**
	 * 処理発動したが状態変更しない
	 */
	FIRED_NO_CHANGED,
	/**
	 * 処理発動して状態が変更された。
	 */
	CHANGED,
	/**
	 * ブロックされた
	 */
	BLOCKED,
}
