/*
 * Multiplies the results of two operand inferences after TypeConverter turns each into a
 * BigDecimal. The left operand is evaluated first.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

public class MultiplyReference<C> extends CalcReference<C> implements Inference<C> {

	private static final long serialVersionUID = 3919860011861252691L;

	public MultiplyReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
	public Object execute(C context) {

		BigDecimal leftValue = TypeConverter.convert(left.execute(context)).toBigDecimal();

		BigDecimal rithtValue = TypeConverter.convert(right.execute(context)).toBigDecimal();

		// DECIMAL128 rounds the product to 34 significant digits; 1.5 × 2 gives 3.0.
		return leftValue.multiply(rithtValue, MathContext.DECIMAL128);
	}

	public MultiplyReference() {
	}
}
