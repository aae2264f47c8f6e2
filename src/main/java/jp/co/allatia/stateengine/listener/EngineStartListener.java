/*
 * Accepts engine start events and ignores them; unlike the end and state listeners, its call
 * context is typed Serializable rather than Object.
 */
package jp.co.allatia.stateengine.listener;

import java.io.Serializable;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.engineevent.EngineStartEvent;

/**
 * EngineStartListener.
 *
 */
public class EngineStartListener<E extends EngineStartEvent<E>> implements Listener<E, CallContext<Serializable>> {

    @Override
    public void listenTo(E event, CallContext<Serializable> context) {
        // NOP
    }
}
