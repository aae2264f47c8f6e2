/*
 * Adds the results of two operand inferences after TypeConverter turns each into a BigDecimal. The
 * left operand is evaluated before the right.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

public class AddReference<C> extends CalcReference<C> implements Inference<C> {

	private static final long serialVersionUID = 3524269047095019401L;

	public AddReference(Inference left, Inference right) {
		super(left, right);
		this.left = left;
		this.right = right;
	}

	@Override
	public Object execute(C context) {

		BigDecimal leftValue = TypeConverter.convert(left.execute(context)).toBigDecimal();

		BigDecimal rithtValue = TypeConverter.convert(right.execute(context)).toBigDecimal();

		// DECIMAL128 rounds the sum to 34 significant digits with half-even rounding; 0.1 + 0.2
		// gives exactly 0.3.
		return leftValue.add(rithtValue, MathContext.DECIMAL128);

	}

	/**
	 * This constructor leaves both operands null, so setLeft and setRight must be called before
	 * execute.
	 */
	public AddReference() {
	}
}
