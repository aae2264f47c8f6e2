/*
 * Computes the arithmetic mean of the Number collection produced by a wrapped inference and
 * returns it as a Double.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.util.Collection;

import jp.co.allatia.stateengine.model.Inference;

/**
 *
 * 指定コレクションの平均を取ります.
 * <p>
 * 対象のコレクションの各値は、Number型でなければなりません。
 *
 * @param <C> the type parameter
 */
public class ListAvgReference<C> implements Inference<C>  {

    private static final long serialVersionUID = 2129597665177284842L;

    private Inference<C> inference;

    /**
     * コンストラクタ
     * @param inference 指定コレクション
     */
    public ListAvgReference(Inference<C> inference) {
        this.inference = inference;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object execute(C context) {
        Collection<Number> col
                = (Collection<Number>) inference.execute(context);
        double ret = 0;
        // Each element is widened with doubleValue, so mixed Number types can be averaged;
        // elements must not be null.
        for (Number n : col) {
            ret = ret + n.doubleValue();
        }
        // Divides by the element count: [1, 2, 4] gives 7.0 / 3 ≈ 2.333. An empty collection gives
        // 0.0 / 0.0, which is NaN rather than an exception.
        return ret / (double) col.size();
    }
}
