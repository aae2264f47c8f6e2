/*
 * Base for two-operand expressions. It holds untyped left and right inferences that subclasses
 * evaluate in execute, with setters so operands can be supplied after a no-argument construction.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 計算処理の基底クラス
 */
public class CalcReference<C> implements Inference<C> {

	private static final long serialVersionUID = -7966238578097651507L;

	protected Inference left;

	protected Inference right;

	public CalcReference(Inference left, Inference right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public Object execute(C context) {
		// The base execute returns null; each operator subclass in this package overrides it.
		return null;
	}

	public Inference getLeft() {
		return left;
	}

	public Inference getRight() {
		return right;
	}

	public void setLeft(Inference left) {
		this.left = left;
	}

	public void setRight(Inference right) {
		this.right = right;
	}

	public CalcReference() {
	}
}
