/*
 * Multiplies the values of two child expressions for a given context, converting each to
 * BigDecimal after replacing a null result with zero.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ObjectUtils;

/**
 * MultiplyReference
 */

public class MultiplyReference<C> extends CalcReference<C> implements Inference<C> {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3919860011861252691L;
	
	public MultiplyReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
    public Object execute(C context) {
		BigDecimal leftValue = TypeConverter.convert(ObjectUtils.defaultIfNull( left.execute(context), 0)).toBigDecimal();
		BigDecimal rithtValue = TypeConverter.convert(ObjectUtils.defaultIfNull( right.execute(context), 0)).toBigDecimal();
		// Rounding to DECIMAL128 caps the product at 34 significant digits with half-even
		// rounding, and a null operand makes the whole product 0.
		return leftValue.multiply(rithtValue, MathContext.DECIMAL128);
	}

	public MultiplyReference() {
	}
}
