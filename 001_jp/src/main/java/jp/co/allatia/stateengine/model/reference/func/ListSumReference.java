/*
 * Sums the Number collection produced by a wrapped inference and returns the total as a Double.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.util.Collection;

import jp.co.allatia.stateengine.model.Inference;

/**
 *  指定コレクションの合計を取ります.
 * <p>
 * 対象のコレクションの各値は、Number型でなければなりません。
 * @param <C> the type parameter
 */
public class ListSumReference<C> implements Inference<C>  {

    private static final long serialVersionUID = -3660771290496764874L;

    private Inference<C> inference;

    /**
     * コンストラクタ
     * @param inference 指定コレクション
     */
    public ListSumReference(Inference<C> inference) {
        this.inference = inference;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object execute(C context) {
        Collection<Number> col
                = (Collection<Number>) inference.execute(context);
        double ret = 0;
        for (Number n : col) {
            // Each element is widened with doubleValue, so [1, 2, 4] gives 7.0; elements must not
            // be null.
            ret = ret + n.doubleValue();
        }
        // An empty collection returns 0.0.
        return ret;
    }
}
