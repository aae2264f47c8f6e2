/*
 * Tests whether a list or string result contains another result. It returns Boolean false when
 * either side is null, and the parameter is evaluated only when the reference is non-null.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.util.List;

import jp.co.allatia.stateengine.model.Inference;

/**
 * リスト、または、文字列を、指定されたパラメーターを含んでいるかを判断する。
 */
public class ContainsReference<C> implements Inference<C> {

	private static final long serialVersionUID = -2558254129394715587L;

	private Inference<C> referecnce;

	private Inference<C> parameter;

	public ContainsReference(Inference<C> referecnce, Inference<C> parameter) {

		this.referecnce = referecnce;
		this.parameter = parameter;

	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public Object execute(C context) {
		// リスト、または、文字列を、指定されたパラメーターを含んでいるかを判断する。

		Object obj = referecnce.execute(context);

		if (obj == null) {
			return false;
		}

		Object parameterstr = parameter.execute(context);

		if (parameterstr == null) {
			return false;
		}

		// List membership uses element equals. Any non-list value is cast to String and checked as
		// a substring, so the parameter must then also be a String; "abcde" with "cd" gives true.
		if (obj instanceof List) {

			return ((List) obj).contains(parameterstr);

		} else {

			return ((String) obj).contains((String) parameterstr);

		}

	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + referecnce.getReturnTypeKey() + "_"
				+ parameter.getReturnTypeKey();
	}
}
