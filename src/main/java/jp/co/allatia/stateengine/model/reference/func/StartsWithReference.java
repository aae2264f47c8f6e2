/*
 * Evaluates a string reference and a prefix reference and returns whether the string starts with
 * the prefix; it answers false when either value is null.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 文字列が指定した文字列で始まるかどうか判断するReferenceクラス
 *
 * @param <C> コンテキストの型
 */
public class StartsWithReference<C> implements Inference<C> {
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 8316167969446296439L;

	/**
	 * 文字列を持つReference
	 */
	private Inference<C> referecnce;

	/**
	 * 指定された文字列を持つReference
	 */
	private Inference<C> parameter;
	/**
	 * コンストラクタ
	 *
	 * @param referecnce 文字列を持つReference
	 * @param parameter 指定された文字列を持つReference
	 */
	public StartsWithReference(Inference<C> referecnce, Inference<C> parameter) {
		super();
		this.referecnce = referecnce;
		this.parameter = parameter;
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@Override
	public Object execute(C context) {
		// The cast requires the inner result to be a String or null; any other type throws
		// ClassCastException.
		String str = (String)referecnce.execute(context);
		if(str == null) {
			return false;
		}
		// The prefix reference is evaluated only after the string is known to be non-null, so a
		// null string skips it entirely.
		String parameterstr = (String)parameter.execute(context);
		if(parameterstr == null) {
			return false;
		}

		// An empty prefix yields true, because String.startsWith returns true for the empty
		// string.
		return str.startsWith(parameterstr);

	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getReturnTypeKey()
	 */
	@Override
	public String getReturnTypeKey() {
		return getClass().getSimpleName() + "_" + referecnce.getReturnTypeKey() + "_" + parameter.getReturnTypeKey();
	}

}
