/*
 * Builds a new collection from a source collection plus the items of a list expression. It works
 * on a deep copy, so the source value itself is left as it was.
 */
package jp.co.allatia.stateengine.model.reference.func;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.util.DeepCloneUtils;

/**
 * コレクション結合。
 */
public class AppendReference<C> implements Inference<C> {

	private static final long serialVersionUID = -839000284983561972L;

	private Inference<C> referecnce;

	private ListReference<C> append;

	public AppendReference(Inference<C> referecnce, ListReference<C> append) {

		this.referecnce = referecnce;
		this.append = append;

	}

	/**
	 * コレクション結合。
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object execute(C context) {

		Collection ret = (Collection) referecnce.execute(context);

		// A null source starts from an empty ArrayList, so appending to a missing fact still
		// yields a list.
		if (ret == null) {
			ret = Lists.newArrayList();
		} else {
			// deep cloneしないとfact値を変更してしま
			// う可能性がある
			ret = DeepCloneUtils.deepClone(ret);
		}

		List appObj = (List) append.execute(context);

		// Items that are collections are flattened one level. Source [1] with appended [2, [3, 4]]
		// yields [1, 2, 3, 4].
		for (Object obj : appObj) {

			if (obj instanceof Collection) {
				ret.addAll(((Collection) obj));
			} else {
				ret.add(obj);
			}
		}

		return ret;
	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + referecnce.getReturnTypeKey() + "_"
				+ append.getReturnTypeKey();
	}
}
