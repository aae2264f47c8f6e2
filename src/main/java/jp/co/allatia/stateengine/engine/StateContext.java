package jp.co.allatia.stateengine.engine;

import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.transition.TransitionOutcome;

/**
 * statemachineのコンテキストを保持
 */
public interface StateContext<M extends StateEngine<M, S, T, C>, S, T, C> {

	/**
	 * マシンを返す。
	 */
	StateEngine<M, S, T, C> getStateEngine();

	/**
	 * Stateエンジンデータを返す。
	 */
	StateEngineData<M, S, T, C> getStateEngineData();

	/**
	 * 遷移元Stateオブジェクトを返す。
	 */
	State<M, S, T, C> getSourceState();

	/**
	 * コンテキストオブジェクトを返す。
	 */
	C getContext();

	/**
	 * トリガーイベントを返す。
	 */
	T getTrigger();

	/**
	 * 遷移結果を返す。
	 */
	TransitionOutcome<M, S, T, C> getResult();
}
