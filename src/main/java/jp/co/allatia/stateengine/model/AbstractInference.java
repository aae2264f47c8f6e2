/*
 * Leaves execute abstract, so each concrete inference must compute its Object result from a
 * context of type C.
 */
package jp.co.allatia.stateengine.model;

/**
 * 推論実装の抽象クラス
 */
public abstract class AbstractInference<C> implements Inference<C> {

	private static final long serialVersionUID = -2774423409890038795L;

	@Override
	public abstract Object execute(C context);

}
