/*
 * Evaluates a named set of inferences against one context and returns their results in a map under
 * the same names. It also builds a type key from those names and the inferences' own type keys.
 */
package jp.co.allatia.stateengine.model.datom.collect;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 集計キー<br>
 *
 * @param <C> コンテキストクラス
 */
public class CollectKey<C> implements Inference<C> {
    
    private static final long serialVersionUID = 1449432239002315304L;
    
    /**
     * 集計キー
     */
    private Map<String, Inference> key;
    
    /**
     * コンストラクタ
     *
     */
    public CollectKey(Map<String, Inference> key) {
        this.key = key;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> execute(C context) {
        // Results go into a new HashMap, so the entry order of the map passed in is not kept; an
        // empty key map gives an empty result.
        Map<String, Object> ret = Maps.newHashMapWithExpectedSize(key.size());
        for (Entry<String, Inference> entry : key.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().execute(context));
        }
        return ret;
    }
    
    /**
     * 戻り値型キーを返す<br>
     *
     * @return 戻り値型キー
     */
    @Override
    public String getReturnTypeKey() {
        String listKey = "";
        for (Entry<String, Inference> inference : key.entrySet()) {
            // Example: entries a and b with type keys X and Y give CollectKey_.a.X.b.Y, in the
            // iteration order of the map passed in; an empty map gives CollectKey_.
            listKey = listKey + "." + inference.getKey() + "." + inference.getValue().getReturnTypeKey();
        }
        return getClass().getSimpleName() + "_" + listKey;
    }
}
