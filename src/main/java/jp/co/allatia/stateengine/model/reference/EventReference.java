/*
 * Inference that returns the property map of the Event stored under a fixed id in the context's
 * fact store.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Event;

public class EventReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = -3883087273897409096L;
    protected String factId;

    public EventReference(String factId) {
        this.factId = factId;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        Event fact = (Event) context.getFactStore().get(factId);
        // An id not in the store yields null rather than an exception.
        if (fact == null) {
            return null;
        }
        return fact.getProperty();
    }

    @Override
    public String getReturnTypeKey() {
        return getClass().getSimpleName() + "_" + factId;
    }

    @Override
    public String getId() {
        // Exposes the fact id; PersisterFieldReference uses it to look up attribute definitions
        // when the map is empty.
        return factId;
    }
}
