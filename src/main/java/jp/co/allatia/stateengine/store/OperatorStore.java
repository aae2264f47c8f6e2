/*
 * Key-to-value store contract offering lookup, insert and insert-if-absent, without whole-map
 * access.
 */
package jp.co.allatia.stateengine.store;

public interface OperatorStore<O> {

	boolean contains(String key);

	O get(String key);

	O put(String key, O fact);

	O putIfAbsent(String key, O fact);

}
