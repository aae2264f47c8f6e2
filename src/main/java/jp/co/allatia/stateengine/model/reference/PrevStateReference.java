/*
 * Inference that obtains a state engine from a StateReference and returns the engine's previous
 * state through getPreState. Its declared return type is string.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

import org.apache.commons.collections.CollectionUtils;

public class PrevStateReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = -4043594487970421933L;
    private StateReference stateName;

    public PrevStateReference(StateReference stateName) {
        this.stateName = stateName;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // The value is cast to StateEngine, so a result of another type fails with
        // ClassCastException, and null throws on the next call.
        StateEngine engine = (StateEngine) stateName.execute(context);
        return engine.getPreState();
    }


    /**
     * Returns true only when the engine config's parent list is null or empty.
     */
    protected boolean isInitializeAble(StateEngine<StandardStateEngine, String, String, CallContext<Object>> fsm) {
        return CollectionUtils.isEmpty(fsm.getStateEngineConfig().getParentStateEngine());
    }

    @Override
    public String getReturnTypeKey() {
        // The key joins the class name, the inner reference's key and the inner reference's
        // toString.
        return getClass().getSimpleName() + "_" + stateName.getReturnTypeKey()
                + "_" + stateName;
    }

    /**
     * Builds a new AttributeClazz on each call with type name string, the same as
     * CurrentStateReference.
     */
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName("string");
        return az;
    }
}
