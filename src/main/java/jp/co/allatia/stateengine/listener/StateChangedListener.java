/*
 * Accepts state change events, parameterised by state type, with an Object call context and
 * ignores them as an overridable no-op.
 */
package jp.co.allatia.stateengine.listener;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.engineevent.StateChangeEvent;

/**
 * StateChangedListener.
 *
 */
public class StateChangedListener<E extends StateChangeEvent<E, S>, S> implements Listener<E, CallContext<Object>> {

    @Override
    public void listenTo(E event, CallContext<Object> context) {
        // NOP
    }
}
