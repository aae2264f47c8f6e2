/*
 * Key-to-value store contract with lookup, insert, insert-if-absent and access to the whole map.
 */
package jp.co.allatia.stateengine.store;

import java.util.Map;

public interface ReadStore<O> {

	boolean contains(String key);

	O get(String key);

	O put(String key, O fact);

	O putIfAbsent(String key, O fact);

	Map<String, O> getFacts();

}
