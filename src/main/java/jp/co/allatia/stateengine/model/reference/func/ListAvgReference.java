/*
 * Averages the numbers in a collection produced by the wrapped inference, returning a BigDecimal.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

/**
 * リストの平均値を取得する。
 */
public class ListAvgReference<C> implements Inference<C> {

	private static final long serialVersionUID = 2129597665177284842L;

	private Inference<C> inference;

	public ListAvgReference(Inference<C> inference) {
		this.inference = inference;
	}

	/**
	 * リストから平均値を取得する。
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object execute(C context) {

		Collection<Number> col = (Collection) inference.execute(context);

		BigDecimal ret = BigDecimal.ZERO;

		for (Number n : col) {

			// Each element is converted to BigDecimal before adding, so Integer and Double
			// elements can be summed together.
			ret = ret.add(TypeConverter.convert(n).toBigDecimal());
		}

		// The average is the sum divided by the count at DECIMAL128 precision; [1, 2] sums to 3
		// and gives 1.5. An empty collection makes the divisor zero, and BigDecimal.divide then
		// throws ArithmeticException.
		return ret.divide(TypeConverter.convert(col.size()).toBigDecimal(), MathContext.DECIMAL128);
	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + inference.getReturnTypeKey();
	}
}
