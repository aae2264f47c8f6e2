/*
 * Inference holding a mutable map of named inner inferences; execute evaluates each one against
 * the context and returns a new map from name to result.
 */
package jp.co.allatia.stateengine.model.reference;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

public class MapReference<C> implements Inference<C> {
    private static final long serialVersionUID = -4582186228905514547L;

    private Map<String, Inference> map = Maps.newHashMap();

    @Override
    public Object execute(C context) {
        Map<String, Object> ret = Maps.newHashMapWithExpectedSize(map.size());
        for (Map.Entry<String, Inference> entry : map.entrySet()) {
            // Keys are copied as they are, and values are whatever each inference returns,
            // including null.
            ret.put(entry.getKey(), entry.getValue().execute(context));
        }
        return ret;
    }

    public Map<String, Inference> getMap() {
        return map;
    }

    @Override
    public String getReturnTypeKey() {
        String listKey = "";
        for (Map.Entry<String, Inference> inference : map.entrySet()) {
            // Parts appear in the backing HashMap's iteration order. One entry x with inner key K
            // gives MapReference__x_K.
            listKey += "_" + inference.getKey() + "_" + inference.getValue().getReturnTypeKey();
        }
        return getClass().getSimpleName() + "_" + listKey;
    }
}
