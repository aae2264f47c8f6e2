/*
 * Adds up, across a collection of maps produced by a wrapped inference, the Number values stored
 * under any of the given keys, and returns the total as a Double.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.model.Inference;

/**
 *  指定コレクション内(Map型)の指定名称(キー)のSumを取ります.
 * <p>
 * 対象のコレクションの各値は、Map型(key=String型, value=Number型)です。
 * @param <C> the type parameter
 */
public class ListMapSumReference<C> implements Inference<C>  {

    private static final long serialVersionUID = -3515545253592292913L;

    private Inference<C> inference;

    private Set<String> sumkey;

    /**
     * コンストラクタ
     * @param inference 指定コレクション
     * @param sumkey キー名称(複数あり)
     */
    public ListMapSumReference(Inference<C> inference, Set<String>  sumkey) {
        this.inference = inference;
        this.sumkey = sumkey;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object execute(C context) {
        Collection<Map<String, Number>> col
                = (Collection<Map<String, Number>>) inference.execute(context);
        double ret = 0;
        for (Map<String, Number> map : col) {
            for (Map.Entry<String, Number> entry : map.entrySet()) {
                // Only entries whose key is in sumkey count: maps [{a:1, b:2}, {a:3, c:9}] with
                // keys {a, b} give 1 + 2 + 3 = 6.0, and c is ignored.
                if (sumkey.contains(entry.getKey())) {
                    ret = ret + entry.getValue().doubleValue();
                }
            }
        }
        // An empty collection, or one with no matching keys, returns 0.0.
        return ret;
    }
}
