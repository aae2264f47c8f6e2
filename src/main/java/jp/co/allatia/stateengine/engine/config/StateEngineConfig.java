/*
 * Read-only view of a machine definition: its id, states keyed by state id, initial state and
 * trigger, links to other engines given as machine id strings, event relations and persistence
 * settings.
 */
package jp.co.allatia.stateengine.engine.config;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.trigger.Trigger;

/**
 * ステートエンジンコンフィグインターフェース
 */
public interface StateEngineConfig<M extends StateEngine<M, S, T, C>, S, T, C> extends Serializable {

	String getMachineId();

	Trigger<M, S, T, C> getInitialTrigger();

	S getInitialStateId();

	Map<S, State<M, S, T, C>> getStates();

	/**
	 * Looks up one entry of getSubStateEngine; in the default implementation this is null when the
	 * parent state has no entry.
	 */
	Set<String> getSubStateEngineFrom(S parentState);

	Map<S, Set<String>> getSubStateEngine();

	Map<T, Set<String>> getLinkageEventStateEngine();

	Set<String> getParentStateEngine();

	Map<T, T> getLinkTriggerConnector();
	
	Map<MulityEventRelation, Set<String>> getEventRelations();
	
	PersisterConfig getPersisterConfig();

}
