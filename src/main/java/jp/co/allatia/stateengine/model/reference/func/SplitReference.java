/*
 * Converts the inner reference's value to a string, splits it on the string produced by the
 * parameter reference, and returns the pieces as a mutable ArrayList.
 */
package jp.co.allatia.stateengine.model.reference.func;

import com.google.common.collect.Lists;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.lang.ObjectUtils;

/**
 * 文字列を指定した区切り文字列で分割するReferenceクラス。
 * 区切り文字列は正規表現ではなくそのままの文字列として扱い、末尾の空要素も残す。
 *
 * @param <C> コンテキストの型
 */
public class SplitReference<C> implements Inference<C> {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -8849338195074670424L;

	/**
	 * 実行対象となる文字列を持つReference
	 */
	private Inference<C> referecnce;

	/**
	 * 分割に使う区切り文字列
	 */
	private Inference<C> splitParameter;

	/**
	 * コンストラクタ
	 *
	 * @param referecnce 実行対象となる文字列を持つReference
	 * @param splitParameter 分割に使う区切り文字列
	 */
	public SplitReference(Inference<C> referecnce,Inference<C> splitParameter) {

		this.referecnce = referecnce;
		this.splitParameter = splitParameter;

	}


	/*
	 * (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@Override
	public Object execute(C context) {
		// ObjectUtils.toString turns null into an empty string, which then splits into a single
		// empty element.
		String ret = ObjectUtils.toString(referecnce.execute(context));
		// Pattern.quote stops delimiters such as . or | from acting as regex syntax. Limit -1
		// keeps trailing empty pieces, so a,,b, split on a comma gives [a, , b, ]. A null
		// delimiter becomes the text null through String.valueOf.
		return Lists.newArrayList(ret.split(Pattern.quote(String.valueOf(splitParameter.execute(context))), -1));
	}


	/**
	 * 返り値のタイプキーを返す
	 *
	 * @return 返り値のタイプキー
	 */
	@Override
	public String getReturnTypeKey() {
		return getClass().getSimpleName() + "_" +referecnce.getReturnTypeKey() + "_" + splitParameter.getReturnTypeKey();
	}

}
