/*
 * Divides the left child's value by the right child's for a given context, converting both results
 * to BigDecimal and treating null as zero.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ObjectUtils;

/**
 * DivideReference
 */

public class DivideReference<C> extends CalcReference<C> implements Inference<C> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3608379622489405672L;

	public DivideReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
    public Object execute(C context) {
		BigDecimal leftValue = TypeConverter.convert(ObjectUtils.defaultIfNull( left.execute(context), 0)).toBigDecimal();
		BigDecimal rithtValue = TypeConverter.convert(ObjectUtils.defaultIfNull( right.execute(context), 0)).toBigDecimal();
		// DECIMAL128 keeps 34 significant digits with half-even rounding, so 1 / 3 yields 0.333…
		// with 34 threes instead of throwing; a null or zero divisor still makes BigDecimal.divide
		// throw ArithmeticException.
		return leftValue.divide(rithtValue, MathContext.DECIMAL128);
	}

	public DivideReference() {
	}
}
