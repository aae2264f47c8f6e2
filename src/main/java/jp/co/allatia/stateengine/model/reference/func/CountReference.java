/*
 * Counts the elements of a collection produced by the wrapped inference.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.util.Collection;

import jp.co.allatia.stateengine.model.Inference;

/**
 * リストの要素数を取得する。
 */
public class CountReference<C> implements Inference<C> {

	private static final long serialVersionUID = 3178430609201154608L;

	private Inference<C> inference;

	public CountReference(Inference<C> inference) {
		this.inference = inference;
	}

	/**
	 * リストの要素数をカウントして取得する。
	 */
	@Override
	public Integer execute(C context) {

		Collection col = (Collection) inference.execute(context);

		// The result must be a Collection; the count is its size, so [a, b, c] gives 3.
		return col.size();
	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + inference.getReturnTypeKey();
	}
}
