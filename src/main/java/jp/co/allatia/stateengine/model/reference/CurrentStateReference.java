/*
 * Inference that resolves a state engine through a StateReference and returns that engine's
 * current state. Its return type is reported as string.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

import org.apache.commons.collections.CollectionUtils;

public class CurrentStateReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = -3643022868911402870L;
    private StateReference stateName;

    public CurrentStateReference(StateReference stateName) {
        this.stateName = stateName;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // The StateReference result is cast to StateEngine, so any other type fails with
        // ClassCastException, and a null result throws on the next call.
        StateEngine engine = (StateEngine) stateName.execute(context);
        return engine.getCurrentState();
    }


    /**
     * True when the engine config lists no parent state engines; a null list counts as empty.
     */
    protected boolean isInitializeAble(StateEngine<StandardStateEngine, String, String, CallContext<Object>> fsm) {
        return CollectionUtils.isEmpty(fsm.getStateEngineConfig().getParentStateEngine());
    }

    @Override
    public String getReturnTypeKey() {
        // The key contains the inner reference's key and also its toString form.
        return getClass().getSimpleName() + "_" + stateName.getReturnTypeKey()
                + "_" + stateName;
    }

    /**
     * Builds a fresh AttributeClazz on each call, with its type name set to string.
     */
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName("string");
        return az;
    }
}
