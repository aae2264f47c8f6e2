/*
 * Stores entries in a private HashMap. put and putIfAbsent throw NullPointerException for a null
 * key, and getFacts returns the backing map rather than a copy, so callers see later writes.
 */
package jp.co.allatia.stateengine.store;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

public class DefaultReadStore<O> implements ReadStore<O> {
	private Map<String, O> facts = Maps.newHashMap();

	@Override
	public boolean contains(String key) {
		return facts.containsKey(key);
	}

	@Override
	public O put(String key, O fact) {
		Objects.requireNonNull(key);
		return facts.put(key, fact);
	}

	@Override
	public O get(String key) {
		return facts.get(key);
	}

	@Override
	public O putIfAbsent(String key, O fact) {
		Objects.requireNonNull(key);
		return facts.putIfAbsent(key, fact);
	}

	@Override
	public Map<String, O> getFacts() {
		return facts;
	}

}
