/*
 * Evaluates each named aggregation item against the context and collects the results under the
 * same names. It also builds a type key by chaining each name with its inference's type key.
 */
package jp.co.allatia.stateengine.model.datom.collect;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 集計項目<br>
 *
 * @param <C> コンテキストクラス
 */
public class CollectValue<C> implements Inference<C> {
    
    private static final long serialVersionUID = 4412279733370041654L;
    
    /**
     * 集計項目ペアリスト
     */
    private Map<String, Inference> value;
    
    /**
     * コンストラクタ
     *
     */
    public CollectValue(Map<String, Inference> value) {
        this.value = value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> execute(C context) {
        // The result is a new HashMap sized to the item count, so input order is lost; an empty
        // item map yields an empty map.
        Map<String, Object> ret = Maps.newHashMapWithExpectedSize(value.size());
        for (Entry<String, Inference> entry : value.entrySet()) {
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
        for (Entry<String, Inference> inference : value.entrySet()) {
            // Example: a single item qty whose inference has type key Q gives CollectValue_.qty.Q;
            // an empty map gives CollectValue_. Order follows the iteration order of the map
            // passed in.
            listKey = listKey + "." + inference.getKey() + "." + inference.getValue().getReturnTypeKey();
        }
        return getClass().getSimpleName() + "_" + listKey;
    }
}
