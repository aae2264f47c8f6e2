/*
 * Joins the elements of a collection into one string, using a separator taken from a second
 * inference. The collection is evaluated before the separator.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.util.Collection;

import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * CollectionをJoin演算子で連結した結果を戻す。
 */
public class JoinReference<C> implements Inference<C> {

	private static final long serialVersionUID = -9209409805031779136L;

	private Inference<C> listreferecnce;

	private Inference<C> joinParameter;

	public JoinReference(final Inference<C> listreferecnce, final Inference<C> joinParameter) {

		this.listreferecnce = listreferecnce;

		this.joinParameter = joinParameter;


	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object execute(C context) {

		//対象となるCollectionを取得する。
        Collection list =   (Collection) listreferecnce.execute(context);


        // The separator's string form is used, with null becoming empty. StringUtils.join renders
        // null elements as empty strings, so [a, null, b] with "-" gives "a--b".
        return StringUtils.join(list.toArray(new Object[list.size()]),
				ObjectUtils.toString(joinParameter.execute(context)));


	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + listreferecnce.getReturnTypeKey() + "_"
				+ joinParameter.getReturnTypeKey();
	}
}
