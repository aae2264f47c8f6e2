/*
 * Accepts engine end events with an Object-typed call context and ignores them; subclasses can
 * override listenTo to react.
 */
package jp.co.allatia.stateengine.listener;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.engineevent.EngineEndEvent;

/**
 * EngineEndListener.
 *
 */
public class EngineEndListener<E extends EngineEndEvent<E>> implements Listener<E, CallContext<Object>> {

    @Override
    public void listenTo(E event, CallContext<Object> context) {
        // NOP
    }
}
