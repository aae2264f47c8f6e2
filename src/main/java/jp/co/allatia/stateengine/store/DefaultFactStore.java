/*
 * Stores entries in a HashMap the same way as the collect store: null keys fail on put and
 * putIfAbsent, and getFacts returns the live map. putAll copies the input entries over any
 * existing keys and does no null-key check.
 */
package jp.co.allatia.stateengine.store;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

/**
 * 事実伝搬のストアクラス
 * 
 *
 * @param <O>
 */
public class DefaultFactStore<O> implements FactStore<O> {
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

	@Override
	public void putAll(Map<String, O> input) {
		facts.putAll(input);
	}

}
