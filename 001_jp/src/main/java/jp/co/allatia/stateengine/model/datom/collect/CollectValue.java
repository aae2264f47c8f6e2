/*
 * Evaluates each named sub-inference against the context and collects the results into a new
 * name-to-value map. `getReturnTypeKey` produces a key made of the simple class name followed by
 * each entry's name and nested return type key.
 */
package jp.co.allatia.stateengine.model.datom.collect;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

public class CollectValue<C> implements Inference<C> {

	private static final long serialVersionUID = 4412279733370041654L;

	private Map<String, Inference> value;

	public CollectValue(Map<String, Inference> value) {
		this.value = value;
	}

	@Override
	public Map<String, Object> execute(C context) {
		// A fresh map is built on every call. An inference that returns null still leaves its name
		// in the map, mapped to null.
		Map<String, Object> ret = Maps.newHashMapWithExpectedSize(value.size());
		for (Map.Entry<String, Inference> entry : value.entrySet()) {
			ret.put(entry.getKey(), entry.getValue().execute(context));
		}
		return ret;
	}

	@Override
	public String getReturnTypeKey() {
		String listKey = "";
		for (Map.Entry<String, Inference> inference : value.entrySet()) {
			// With one entry "v" whose key is "K", the result is "CollectValue_.v.K". With several
			// entries, the order follows the supplied map's iteration.
			listKey = listKey + "." + inference.getKey() + "." + inference.getValue().getReturnTypeKey();
		}
		return this.getClass().getSimpleName() + "_" + listKey;
	}

}
