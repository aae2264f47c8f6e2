/*
 * Keeps entries in a private HashMap with no null checks, so a null key is stored like any other.
 * The map is never handed out.
 */
package jp.co.allatia.stateengine.store;

import com.google.common.collect.Maps;

import java.util.Map;

public class DefaultOperatorStore<O> implements OperatorStore<O> {

	private Map<String, O> facts = Maps.newHashMap();

	@Override
	public boolean contains(String key) {
		return facts.containsKey(key);
	}

	@Override
	public O put(String key, O fact) {
		return facts.put(key, fact);
	}

	@Override
	public O get(String key) {
		return facts.get(key);
	}

	@Override
	public O putIfAbsent(String key, O fact) {
		return facts.putIfAbsent(key, fact);
	}

}
