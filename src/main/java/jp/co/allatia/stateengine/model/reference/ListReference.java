/*
 * Inference holding a mutable list of inner inferences. It evaluates each one in order against the
 * same context and returns a new list of the results.
 */
package jp.co.allatia.stateengine.model.reference;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.allatia.stateengine.model.Inference;

public class ListReference<C> implements Inference<C> {
    private static final long serialVersionUID = 2455760017541668538L;

    private List<Inference> list = Lists.newArrayList();

    public List<Inference> getList() {
        return list;
    }

    @Override
    public Object execute(C context) {
        // The result has one element per inner inference, in the same order; an empty list yields
        // an empty result.
        List ret = Lists.newArrayListWithExpectedSize(list.size());
        for (Inference inference : list) {
            ret.add(inference.execute(context));
        }
        return ret;
    }

    @Override
    public String getReturnTypeKey() {
        String listKey = "";
        for (Inference inference : list) {
            // Each part is prefixed with an underscore and a space, so parts A and B give
            // ListReference__ A_ B.
            listKey += "_ " + inference.getReturnTypeKey();
        }
        return getClass().getSimpleName() + "_" + listKey;
    }
}
