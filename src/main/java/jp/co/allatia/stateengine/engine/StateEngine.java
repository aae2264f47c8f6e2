package jp.co.allatia.stateengine.engine;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.config.StateEngineConfig;

/**
 * エンジン
 */
public interface StateEngine<M extends StateEngine<M, S, T, C>, S, T, C> extends Serializable, Cloneable {

	/**
	 * マシンの名前を返す
	 */
	public String getMachineId();

	/**
	 * 現在の状態を返す。
	 */
	public S getCurrentState();

	/**
	 * 前の状態を返す。
	 */
	public S getPreState();

	/**
	 * マシン自身を返す
	 */
	M getThis();

	/**
	 * ステートエンジンコンフィグを返す。
	 */
	public StateEngineConfig<M, S, T, C> getStateEngineConfig();

	/**
	 * Stateエンジンデータを返す。
	 * 
	 * @return {@link StateEngineData}
	 */
	public StateEngineData<M, S, T, C> getData();

	/**
	 * エリア親のIDから子状態のエンジンを取得する
	 * 
	 * @param parentStateId
	 */
	public Set<M> getSubStateEngine(S parentStateId);
	
	/**
	 * 親のエンジンのリストを返す。
	 * 
	 * @return {@link Set}のステートエンジンマシーン
	 */
	public Set<M> getParentStateEngine();
	
	/**
	 * イベント連携する子のエンジンリストを返す
	 * 
	 * @return {@link Set}のステートエンジンマシーン
	 */
	public Set<M> getLinkageEventStateEngine(T event);
	
	/**
	 * イベント連携する子のエンジンリストを返す
	 * 
	 * @return {@link Set}のステートエンジンマシーン
	 */
	public Set<M> getLinkageAllStateEngine();
	
	/**
	 * イベント連携する外部エンジンを返す。
	 * 
	 * @return {@link Map}のステートエンジンマシーンのMap
	 */
	public Map<String, M> getOtherStateEngine();
	
	/**
	 * 親連携するエンジンを登録する
	 * 
	 * @param parentStateEngine {@link Set}のステートエンジンマシーン
	 */
	public void setParentStateEngine(Set<M> parentStateEngine);
	
	/**
	 * イベント連携する子エンジンを登録する
	 * 
	 * @param subStateEngine {@link Set}のステートエンジンマシーンのMap
	 */
	public void setSubStateEngine(Map<S, Set<M>> subStateEngine);
	
	/**
	 * 連携引数子エンジンリストを登録する
	 * 
	 * @param linkageEventStateEngineNames {@link Set}のステートエンジンのMap
	 */
	public void setLinkageEventStateEngine(Map<T, Set<M>> linkageEventStateEngineNames);
	
	/**
	 * イベント連携する外部エンジンを登録する
	 * 
	 * @param otherStateEngine {@link Map}のステートエンジンマシーンのMap
	 */
	public void setOtherStateEngine(Map<String, M> otherStateEngine);
	
	/**
	 * イベントを処理する
	 * 
	 * @param event
	 * @param context
	 */
	void processEvent(T event, C context);

	/**
	 * ステートエンジンが初期化されているかを判断する
	 */
	boolean isInitialized();

	/**
	 * 終了のステート
	 */
	boolean isFinal();
	
}
