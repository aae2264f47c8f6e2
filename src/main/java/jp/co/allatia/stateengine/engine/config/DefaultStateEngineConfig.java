/*
 * Holds a machine definition: its id, the states keyed by state id, the id-based links to sub,
 * parent and linked engines, the trigger connectors, the event relations and the persistence
 * settings. The constructor fixes the id and states, and the setters fill in the links. init()
 * then scans the states to find the start state id and the initial trigger. Both stay null until
 * init has run.
 */
package jp.co.allatia.stateengine.engine.config;

import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.transition.Transition;
import jp.co.allatia.stateengine.engine.trigger.Trigger;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * ステートエンジンコンフィグ
 */
public class DefaultStateEngineConfig<M extends StateEngine<M, S, T, C>, S, T, C>
		implements MutableStateEngineConfig<M, S, T, C> {

	private static final long serialVersionUID = -1757314084736782920L;

	// マシンId
	private String machineId;

	private Trigger<M, S, T, C> initialTrigger;

	private S initialStateId;

	/**
	 * Keyed by state id; init iterates its values in the map's own order.
	 */
	private Map<S, State<M, S, T, C>> states;

	/**
	 * 子のステートリスト
	 */
	private Map<S, Set<String>> subStateEngine;

	/**
	 * 連携するイベントとステートマシンのマップ
	 */
	private Map<T, Set<String>> linkageStateEngineMap;
	
	/**
	 * 連携イベントの連携状態コントロール
	 */
	private Map<T, T> linkTriggerConnector;

	/**
	 * 親のステートマシン
	 */
	private Set<String> parentStateEngine;
	
	/**
	 * アンド/オア条件
	 */
	private Map<MulityEventRelation, Set<String>> eventRelations;
	
	/**
	 * データを永続化する
	 */
	private PersisterConfig persisterConfig;

	/**
	 * 
	 * @param machineId
	 *            マシンID
	 * @param states
	 *            ステートリスト
	 */
	public DefaultStateEngineConfig(String machineId, Map<S, State<M, S, T, C>> states) {
		this.machineId = machineId;
		this.states = states;
	}

	/**
	 * 初期化
	 */
	@Override
	public void init() {
		// 開始Stateと初期トリガーを特定する
		for (State<M, S, T, C> state : states.values()) {
			// If several states are start states, a later one overwrites the earlier id until the
			// loop stops.
			if (state.isStartState()) {
				initialStateId = state.getStateId();
			}
			for (Transition<M, S, T, C> tran : state.getAllTransitions()) {
				// The break leaves only the inner loop, keeping this state's first initial
				// trigger; a later state's initial trigger can still replace it while the outer
				// loop continues.
				if (tran.getTrigger().isInitialTrigger()) {
					initialTrigger = tran.getTrigger();
					break;
				}
			}
			// Stops after the first state at which both values are known. Example: state A has an
			// initial trigger but is not a start state, then B is the start state. A sets the
			// trigger and the loop goes on; B sets the start id, replaces the trigger if it has
			// one, and the loop breaks. If either is never found, it stays null.
			if (initialStateId != null && initialTrigger != null) {
				break;
			}
		}
	}

	/**
	 * マシンIDを取得する。
	 * 
	 * @return マシンID
	 */
	@Override
	public String getMachineId() {
		return machineId;
	}

	/**
	 * ステートリストを返す。
	 * 
	 * @return {@link Map}
	 */
	@Override
	public Map<S, State<M, S, T, C>> getStates() {
		return states;
	}

	/**
	 * 親状態IDから子ステートエンジンIDを返す。
	 * 
	 * @param parentState
	 *            エリア状態ID
	 * @return Set<String> 子ステートエンジンIDリスト
	 */
	@Override
	public Set<String> getSubStateEngineFrom(S parentState) {
		// Needs setSubStateEngine to have been called first, since the field has no default;
		// returns null for a parent state with no entry.
		return this.subStateEngine.get(parentState);
	}

	/**
	 * 
	 * @param subStateEngine
	 *            {@link #subStateEngine}
	 */
	@Override
	public void setSubStateEngine(Map<S, Set<String>> subStateEngine) {
		this.subStateEngine = subStateEngine;
	}

	/**
	 * 子のステートリストを返す
	 */
	@Override
	public Map<S, Set<String>> getSubStateEngine(){
		return this.subStateEngine;
	}
	
	/**
	 * 初期化トリガーを返す
	 * 
	 * @return {@link #initialTrigger}
	 */
	@Override
	public Trigger<M, S, T, C> getInitialTrigger() {
		return initialTrigger;
	}

	/**
	 * 初期のState IDを返す。
	 * 
	 * @return {@link #initialStateId}
	 */
	@Override
	public S getInitialStateId() {
		return initialStateId;
	}

	@Override
	public void setLinkageEventStateEngine(Map<T, Set<String>> eventStateEngine) {
		// Stored as linkageStateEngineMap, the same map that getLinkageEventStateEngine returns.
		this.linkageStateEngineMap = eventStateEngine;
	}

	@Override
	public Set<String> getParentStateEngine() {
		return this.parentStateEngine;
	}

	@Override
	public void setParentStateEngine(Set<String> parentStateEngine) {
		this.parentStateEngine = parentStateEngine;
	}

	@Override
	public Map<T, Set<String>> getLinkageEventStateEngine() {
		return this.linkageStateEngineMap;
	}
	
	@Override
	public Map<T, T> getLinkTriggerConnector() {
		return this.linkTriggerConnector;
	}
	
	@Override
	public void setLinkTriggerConnector(Map<T, T> linkTriggerConnector) {
		this.linkTriggerConnector = linkTriggerConnector;
	}
	
	@Override
	public Map<MulityEventRelation, Set<String>> getEventRelations(){
		return this.eventRelations;
	}
	
	@Override
	public void setEventRelations(Map<MulityEventRelation, Set<String>> eventRelations) {
		this.eventRelations = eventRelations;
	}
	
	@Override
	public String toString() {
		// reflectionToString prints every field over several lines, including the whole states
		// map.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@Override
	public PersisterConfig getPersisterConfig() {
		return persisterConfig;
	}

	@Override
	public void setPersisterConfig(PersisterConfig persisterConfig) {
		this.persisterConfig = persisterConfig;
	}
}
