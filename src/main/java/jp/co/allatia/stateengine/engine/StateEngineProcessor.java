package jp.co.allatia.stateengine.engine;

/**
 * エンジンコアプロセサー
 */
public interface StateEngineProcessor<M extends StateEngine<M, S, T, C>, S, T, C> {

	/**
	 * 処理
	 * 
	 * @param event
	 * @param context
	 * @return 処理結果
	 */
	StateEngineResult process(T event, C context);
}
