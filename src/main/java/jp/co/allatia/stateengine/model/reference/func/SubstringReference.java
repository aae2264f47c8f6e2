/*
 * Extracts part of the string produced by a child expression, using a begin index and an optional
 * end index that are themselves evaluated expressions whose results are parsed as integers.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.lang.StringUtils;

public class SubstringReference<C> implements Inference<C> {
	private static final long serialVersionUID = 1L;

	private Inference<C> referecnce;

	private Inference<C> beginIndex;

	private Inference<C> endIndex;

	@Override
	public Object execute(C context) {
		String value = (String) referecnce.execute(context);
		// A null or empty source returns "" without evaluating the index expressions.
		if (StringUtils.isNotEmpty(value)) {
			int beginIn = Integer.valueOf(beginIndex.execute(context).toString());
			Integer endIn = null;
			if (endIndex != null) {
				endIn  = Integer.valueOf(endIndex.execute(context).toString());
			}
			// With "ABCDEF", a begin of 2 and no end give "CDEF", while a begin of 1 and an end of
			// 3 give "BC".
			if (endIndex == null) {
				return value.substring(beginIn);
			} else {
				return value.substring(beginIn, endIn);
			}
		} else {
			return "";
		}
	}
	

	public SubstringReference(Inference<C> referecnce, Inference<C> beginIndex, Inference<C> endIndex) {
		super();
		this.referecnce = referecnce;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
	}

}
