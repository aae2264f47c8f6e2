/*
 * Inference that evaluates an inner inference, which must produce a List, and returns the element
 * at a fixed index.
 */
package jp.co.allatia.stateengine.model.reference;

import java.util.List;

import jp.co.allatia.stateengine.model.Inference;

public class ListIndexReference<C> implements Inference<C> {
    private static final long serialVersionUID = 4786337396629535270L;

    private Inference inference;
    private int index;

    public ListIndexReference(Inference inference, int index) {
        this.inference = inference;
        this.index = index;
    }

    @Override
    public Object execute(C context) {
        List list = (List) inference.execute(context);
        // A non-list result fails the cast. An index outside zero to size minus one throws
        // IndexOutOfBoundsException; for example, index 3 on a three-element list.
        return list.get(index);
    }

    @Override
    public String getReturnTypeKey() {
        return getClass().getSimpleName() + "_" + inference.getReturnTypeKey() + "_" + index;
    }
}
