/*
 * Inference that stores another inference's result in the context's fact store under a DSL name.
 * Later calls on the same store reuse the stored value instead of evaluating again.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

public class FactReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = -4636336548948793016L;
    private String dslName;
    private Inference inference;

    public FactReference(String dslName, Inference inference) {
        this.dslName = dslName;
        this.inference = inference;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // A value already stored under the name is returned, whether an earlier call or other code
        // sharing the store put it there.
        if (context.getFactStore().contains(dslName)) {
            return context.getFactStore().get(dslName);
        }
        Object ret = inference.execute(context);
        // The result is stored before it is returned, so the next call on this context finds it.
        context.getFactStore().put(dslName, ret);
        return ret;
    }

    @Override
    public String getId() {
        return dslName;
    }

    @Override
    public String getReturnTypeKey() {
        return getClass().getSimpleName() + "_" + inference.getReturnTypeKey() + "_" + dslName;
    }
}
