/*
 * Holds facts in a private HashMap with no locking. put and putIfAbsent reject a null key with a
 * NullPointerException, while get and contains accept one. getFacts hands out the backing map
 * itself, so edits made through it change the store.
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
public class DefaultCollectStore<O> implements CollectStore<O> {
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
