/*
 * Divides the left operand's result by the right's after TypeConverter turns both into BigDecimal
 * values. The left operand is evaluated first.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

public class DivideReference<C> extends CalcReference<C> implements Inference<C> {

	private static final long serialVersionUID = -3608379622489405672L;

	public DivideReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
	public Object execute(C context) {

		BigDecimal leftValue = TypeConverter.convert(left.execute(context)).toBigDecimal();

		BigDecimal rithtValue = TypeConverter.convert(right.execute(context)).toBigDecimal();

		// DECIMAL128 bounds the quotient to 34 significant digits, so 1 / 3 yields 0.333… with 34
		// threes rather than an exception for a non-terminating result. A zero divisor still
		// throws ArithmeticException.
		return leftValue.divide(rithtValue, MathContext.DECIMAL128);

	}

	public DivideReference() {
	}
}
