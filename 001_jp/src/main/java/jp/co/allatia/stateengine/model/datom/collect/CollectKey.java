/*
 * Evaluates each named sub-inference against the context and returns a new map from name to
 * result. `getReturnTypeKey` builds a key from the simple class name plus each entry's name and
 * that entry's own return type key.
 */
package jp.co.allatia.stateengine.model.datom.collect;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

public class CollectKey<C> implements Inference<C> {

	private static final long serialVersionUID = 1449432239002315304L;

	private Map<String, Inference> key;

	public CollectKey(Map<String, Inference> key) {
		this.key = key;
	}

	@Override
	public Map<String, Object> execute(C context) {
		// The map is sized for the entry count. A null result is stored as a null value under its
		// name.
		Map<String, Object> ret = Maps.newHashMapWithExpectedSize(key.size());
		for (Map.Entry<String, Inference> entry : key.entrySet()) {
			ret.put(entry.getKey(), entry.getValue().execute(context));
		}
		return ret;
	}

	@Override
	public String getReturnTypeKey() {
		String listKey = "";
		for (Map.Entry<String, Inference> inference : key.entrySet()) {
			// Entry order follows the supplied map's iteration order. For example, a single entry
			// "a" whose inference key is "K" gives "CollectKey_.a.K".
			listKey = listKey + "." + inference.getKey() + "." + inference.getValue().getReturnTypeKey();
		}
		return this.getClass().getSimpleName() + "_" + listKey;
	}

}
