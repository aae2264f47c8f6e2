/*
 * Same key-to-value contract as the other stores, plus putAll for copying in many entries.
 */
package jp.co.allatia.stateengine.store;

import java.util.Map;

public interface FactStore<O> {

	boolean contains(String key);

	O get(String key);

	O put(String key, O fact);

	O putIfAbsent(String key, O fact);

	Map<String, O> getFacts();

	void putAll(Map<String, O> input);

}
