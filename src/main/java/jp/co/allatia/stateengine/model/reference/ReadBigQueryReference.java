/*
 * Inference that returns whatever the context's fact store holds under a fixed name, with no
 * evaluation or caching of its own.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

public class ReadBigQueryReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = 5689678765923663604L;
    private String name;

    public ReadBigQueryReference(String name) {
        this.name = name;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        return context.getFactStore().get(name);
    }

    @Override
    public String getReturnTypeKey() {
        // The key is the class name and the name, so name sales gives ReadBigQueryReference_sales.
        return getClass().getSimpleName() + "_" + name;
    }
}
