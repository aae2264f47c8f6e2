/*
 * Subtracts the right operand's result from the left's after TypeConverter turns both into
 * BigDecimal values. The left operand is evaluated first.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

public class SubtractReference<C> extends CalcReference<C> implements Inference<C> {

	private static final long serialVersionUID = 4572068864149994617L;

	public SubtractReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
	public Object execute(C context) {

		BigDecimal leftValue = TypeConverter.convert(left.execute(context)).toBigDecimal();

		BigDecimal rithtValue = TypeConverter.convert(right.execute(context)).toBigDecimal();

		// DECIMAL128 rounds the difference to 34 significant digits; 5 - 7.25 gives -2.25.
		return leftValue.subtract(rithtValue, MathContext.DECIMAL128);

	}

	public SubtractReference() {
	}
}
