/*
 * Joins the string forms of the left and right operands, which must be set through setLeft and
 * setRight.
 */
package jp.co.allatia.stateengine.model.reference.expression;

import org.apache.commons.lang.ObjectUtils;

/**
 * 文字列結合。
 */
public class StrcatReference<C> extends CalcReference<C> {

	private static final long serialVersionUID = -475468272907424573L;

	@Override
	public Object execute(C context) {

		StringBuilder sb = new StringBuilder();

		// ObjectUtils.toString makes a null result empty, so null joined with "ab" gives "ab".
		sb.append(ObjectUtils.toString(left.execute(context)));

		sb.append(ObjectUtils.toString(right.execute(context)));

		return sb.toString();
	}
}
