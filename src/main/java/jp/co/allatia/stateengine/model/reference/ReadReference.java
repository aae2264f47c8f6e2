/*
 * Inference that reads the value stored under a fixed name in the context's fact store. It matches
 * ReadBigQueryReference except for its key prefix.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

public class ReadReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = 3823579950954460729L;
    private String name;

    public ReadReference(String name) {
        this.name = name;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        return context.getFactStore().get(name);
    }

    @Override
    public String getReturnTypeKey() {
        // The key is the class name and the name, so name orders gives ReadReference_orders.
        return getClass().getSimpleName() + "_" + name;
    }
}
