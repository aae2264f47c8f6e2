/*
 * Adds the values of two child expressions for a given context, treating a null result as zero and
 * returning a BigDecimal rounded to DECIMAL128 precision.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ObjectUtils;

/**
 * AddReference
 */

public class AddReference<C> extends CalcReference<C> implements Inference<C> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3524269047095019401L;

	public AddReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
    public Object execute(C context) {
		// A null from either child becomes Integer 0 before conversion, so a null left operand and
		// a right operand of 5 evaluate to 5 rather than failing.
		BigDecimal leftValue = TypeConverter.convert(ObjectUtils.defaultIfNull( left.execute(context), 0)).toBigDecimal();
		BigDecimal rithtValue = TypeConverter.convert(ObjectUtils.defaultIfNull( right.execute(context), 0)).toBigDecimal();
		return leftValue.add(rithtValue, MathContext.DECIMAL128);
	}

	public AddReference() {
	}
}
