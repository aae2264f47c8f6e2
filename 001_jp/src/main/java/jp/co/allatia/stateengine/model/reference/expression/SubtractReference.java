/*
 * Subtracts the right child's value from the left child's for a given context, using BigDecimal
 * arithmetic and treating null results as zero.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ObjectUtils;

/**
 * SubtractReference
 */

public class SubtractReference<C> extends CalcReference<C> implements Inference<C> {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 4572068864149994617L;

	public SubtractReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
    public Object execute(C context) {
		// Operands are evaluated left then right, so a null left with a right of 3 gives 0 − 3 =
		// -3; the result is rounded to 34 significant digits by DECIMAL128.
		BigDecimal leftValue = TypeConverter.convert(ObjectUtils.defaultIfNull( left.execute(context), 0)).toBigDecimal();
		BigDecimal rithtValue = TypeConverter.convert(ObjectUtils.defaultIfNull( right.execute(context), 0)).toBigDecimal();
		return leftValue.subtract(rithtValue, MathContext.DECIMAL128);
	}

	public SubtractReference() {
	}
}
