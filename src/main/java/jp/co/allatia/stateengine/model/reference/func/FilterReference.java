/*
 * Filters a list by running a condition once per element. Before each check, the element is stored
 * in the fact store under listKey so the condition can read it as a fact.
 */
package jp.co.allatia.stateengine.model.reference.func;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;

/**
 * リストを指定されたConditionでフィルターする。
 */
public class FilterReference<C>  implements Inference<CallContext<Object>> {

	private static final long serialVersionUID = -3657900500941000421L;

	private Inference<CallContext<Object>> listreferecnce;

	private Condition conditon;

	private String listKey;

	public FilterReference(Inference<CallContext<Object>> listreferecnce, Condition conditon, String listKey) {

		this.listreferecnce = listreferecnce;

		this.conditon = conditon;
		this.listKey = listKey;

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object execute(CallContext<Object> context) {

		//対象となるリストを取得する。
        List list =   (List) listreferecnce.execute(context);


        //結果
        List ret = Lists.newArrayList();

        for(Object obj: list) {
        	// The entry is overwritten on every pass and not removed afterwards. After the loop,
        	// listKey holds the last element, or whatever it held before if the list was empty.
        	context.getFactStore().put(listKey, obj);

        	//criteriaによって判定する。
        	if (conditon.execute(context)) {
            	//结果に追加する。
                ret.add(obj);
        	}
        }

        // Returns a new list that keeps the source order; the source list itself is not modified.
        return ret;
	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + listreferecnce.getReturnTypeKey() + "_"
				+ conditon.getReturnTypeKey() + "_" + listKey;
	}
}
