/*
 * Tests whether one string result ends with another, returning false when either side is null.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 文字列の末尾が、指定された検索文字列で終わるかを判断する。
 */
public class EndsWithReference<C> implements Inference<C> {

	private static final long serialVersionUID = -5985339043525547604L;

	private Inference<C> referecnce;

	private Inference<C> parameter;

	public EndsWithReference(Inference<C> referecnce, Inference<C> parameter) {

		this.referecnce = referecnce;
		this.parameter = parameter;
	}

	@Override
	public Object execute(C context) {

		// 文字列の末尾が、指定された検索文字列で終わるかを判断する。
		String str = (String) referecnce.execute(context);

		// The parameter is not evaluated at all when the reference yields null.
		if (str == null) {
			return false;
		}

		String parameterstr =  (String)parameter.execute(context);

		if (parameterstr == null) {
			return false;
		}

		// Both results must be Strings or the casts fail. An empty suffix always matches, so "abc"
		// with "" gives true.
		return str.endsWith(parameterstr);
	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + referecnce.getReturnTypeKey() + "_"
				+ parameter.getReturnTypeKey();
	}
}
