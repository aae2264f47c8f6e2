/*
 * Adds setters for engine links, trigger connectors, event relations and persistence to the
 * read-only config, plus init().
 */
package jp.co.allatia.stateengine.engine.config;

import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.StateEngine;

/**
 * 変更可能なコンフィグ
 */
public interface MutableStateEngineConfig<M extends StateEngine<M, S, T, C>, S, T, C>
		extends StateEngineConfig<M, S, T, C> {

	void setSubStateEngine(Map<S, Set<String>> subStateEngine);

	void setLinkageEventStateEngine(Map<T, Set<String>> linkageEventStateEngine);

	void setParentStateEngine(Set<String> parentStateEngine);
	
	void setLinkTriggerConnector(Map<T, T> linkTriggerConnector);
	
	void setEventRelations(Map<MulityEventRelation, Set<String>> eventRelations);
	
	void setPersisterConfig(PersisterConfig persisterConfig);
	
	/**
	 * In DefaultStateEngineConfig this derives the values that getInitialStateId and
	 * getInitialTrigger return.
	 */
	void init();
}
