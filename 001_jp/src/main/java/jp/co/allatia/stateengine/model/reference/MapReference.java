/*
 * Evaluates every named inference against the same context and returns a fresh HashMap with the
 * same keys holding the results; the fact store is not touched.
 */
package jp.co.allatia.stateengine.model.reference;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

/**
 * マップ参照
 * 中の内容を推論して、また内容と同じキーで新規のMapを返す(ファクトストアとは関係ない)
 */
public class MapReference<C> implements Inference<C> {

    private static final long serialVersionUID = -4582186228905514547L;

    private Map<String, Inference> map = Maps.newHashMap();

    @Override
    public Object execute(C context) {
        Map<String, Object> ret = Maps.newHashMapWithExpectedSize(this.map.size());

        for (Map.Entry<String, Inference> entry : this.map.entrySet()) {
            // Entries run in HashMap iteration order, so no evaluation order between keys can be
            // relied on.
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
        for (Map.Entry<String, Inference> inference : this.map.entrySet()) {
            listKey =
                    listKey + "_" + inference.getKey() + "_" + inference.getValue().getReturnTypeKey();
        }
        // Each entry appends "_key_innerKey" to an empty start, so one entry a with key K gives
        // "MapReference__a_K" and an empty map gives "MapReference_".
        return this.getClass().getSimpleName() + "_" + listKey;
    }

}
