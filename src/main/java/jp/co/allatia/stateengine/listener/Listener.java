/*
 * Callback contract that receives one engine event together with a caller-chosen context object.
 */
package jp.co.allatia.stateengine.listener;

import jp.co.allatia.stateengine.engine.engineevent.EngineEvent;

public interface Listener<E extends EngineEvent<E>, C> {
    public void listenTo(E event, C context);
}
