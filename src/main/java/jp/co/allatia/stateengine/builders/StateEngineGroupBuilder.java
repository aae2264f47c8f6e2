/*
 * Turns a map of named mutable engine configurations into one StateEngineComponent that holds a
 * StandardStateEngine per name, then wires the engines to each other. create works in two passes.
 * First it builds every engine and registers it under its config's key. Only then does it resolve
 * the parent, sub-state, event-linkage and sibling references, which the configs hold as names, to
 * engine instances by looking them up in the component's map.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.config.StateEngineConfig;
import jp.co.allatia.stateengine.engine.config.MutableStateEngineConfig;
import jp.co.allatia.stateengine.model.parserResult.StateEngineComponent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class StateEngineGroupBuilder<M extends StateEngine<M,S,T,C>,S,T,C>
		extends AbstractBuilder<StateEngineComponent<M,S,T,C>>{
	
	/**
	 * Configurations keyed by engine name; these keys become the keys of the component's engine
	 * map and are the names other configs refer to.
	 */
	private Map<String, MutableStateEngineConfig<M,S,T,C>> stateEngineConfigGroups;

	public StateEngineGroupBuilder(Map<String, MutableStateEngineConfig<M, S, T, C>> stateEngineConfigGroups) {
		super();
		this.stateEngineConfigGroups = stateEngineConfigGroups;
	}

	@Override
	protected StateEngineComponent<M,S,T,C> doBuild() {
		return create();
	}

	protected StateEngineComponent<M,S,T,C> create() {
		StateEngineComponent<M,S,T,C> stateEngineGroup = new StateEngineComponent<M,S,T,C>();
		for(Map.Entry<String,MutableStateEngineConfig<M,S,T,C>>entry:stateEngineConfigGroups.entrySet()) {
			// The raw casts let a StandardStateEngine be stored under the generic StateEngine
			// type, and each entry's key is reused as its lookup name.
			stateEngineGroup.getStateEngineGroups().put(entry.getKey(), (StateEngine) new StandardStateEngine((StateEngineConfig) entry.getValue()));
		}
		// Linking starts only after every engine exists, so a name may refer to an engine
		// registered later in iteration order.
		for (StateEngine<M,S,T, C> fsm : stateEngineGroup.getStateEngineGroups().values()) {
			// 親Stateに結びづける
			withParent(stateEngineGroup, fsm);
			
			// サブステートに結びづける
			withSub(stateEngineGroup, fsm);
			
			// イベントジャンプを結びづける
			withLinkage(stateEngineGroup, fsm);
			
			// otherのStateEngineを結びづける
			withOtherStateEngine(stateEngineGroup, fsm);
		}
		
		return stateEngineGroup;
	}

	@SuppressWarnings("unchecked")
	private void withParent(StateEngineComponent<M,S,T,C> stateEngineGroup, StateEngine<M, S, T, C> fsm) {
		Set<String> parent = fsm.getStateEngineConfig().getParentStateEngine();
		// A null or empty parent set skips the setter, leaving the engine's parents as they were.
		if (CollectionUtils.isNotEmpty(parent)) {
			Set<M> parentEnginelist = Sets.newHashSetWithExpectedSize(parent.size());
			for (String parentName : parent) {
				// Each parent name is resolved through the map filled in create.
				parentEnginelist.add((M) stateEngineGroup.getStateEngineGroups().get(parentName));
			}
			fsm.setParentStateEngine(parentEnginelist);
		}
	}

	@SuppressWarnings("unchecked")
	private void withSub(StateEngineComponent<M,S,T,C> stateEngineGroup, StateEngine<M, S, T, C> fsm) {
		Map<S, Set<String>> sub = fsm.getStateEngineConfig()
				.getSubStateEngine();
		// For each state ID, the set of sub-engine names becomes a set of engines; a null or empty
		// map skips the setter.
		if (MapUtils.isNotEmpty(sub)) {
			Map<S, Set<M>> subEnginelist = Maps.newHashMapWithExpectedSize(sub.size());
			for (Map.Entry<S, Set<String>> entry : sub.entrySet()) {
				Set<M> engines = Sets.newHashSetWithExpectedSize(entry.getValue().size());
				for (String subName : entry.getValue()) {
					engines.add((M) stateEngineGroup.getStateEngineGroups().get(subName));
				}
				subEnginelist.put(entry.getKey(), engines);
			}
			fsm.setSubStateEngine(subEnginelist);
		}
	}

	@SuppressWarnings("unchecked")
	private void withLinkage(StateEngineComponent<M,S, T, C> stateEngineGroup, StateEngine<M, S, T, C> fsm) {
		Map<T, Set<String>> link = fsm.getStateEngineConfig()
				.getLinkageEventStateEngine();
		// Resolves names the same way as withSub, but keyed by event: each event maps to the
		// engines linked to it.
		if (MapUtils.isNotEmpty(link)) {
			Map<T, Set<M>> linklst = Maps.newHashMapWithExpectedSize(link.size());
			for (Map.Entry<T, Set<String>> entry : link.entrySet()) {
				Set<M> engines = Sets.newHashSetWithExpectedSize(entry.getValue().size());
				for (String linkName : entry.getValue()) {
					engines.add((M) stateEngineGroup.getStateEngineGroups().get(linkName));
				}
				linklst.put(entry.getKey(), engines);
			}
			fsm.setLinkageEventStateEngine(linklst);
		}
	}

	@SuppressWarnings("unchecked")
	private void withOtherStateEngine(StateEngineComponent<M,S, T, C> stateEngineGroup,
			StateEngine<M, S, T, C> fsm) {
		// With a single engine there are no others, so the setter is skipped. Example: engines A,
		// B and C give A the map {B, C}, presized to n-1 = 2.
		if (stateEngineGroup.getStateEngineGroups().size() > 1) {
			Map<String, M> otherMap = Maps.newHashMapWithExpectedSize(stateEngineGroup.getStateEngineGroups().size() - 1);
			for (Map.Entry<String, StateEngine<M, S, T, C>> entry : stateEngineGroup.getStateEngineGroups().entrySet()) {
				// The engine excludes itself by comparing its machine ID to the map key, so the
				// two are expected to match.
				if (!fsm.getMachineId().equals(entry.getKey())) {
					otherMap.put(entry.getKey(), (M) entry.getValue());
				}
			}
			fsm.setOtherStateEngine(otherMap);
		}
	}
}
