/*
 * Keeps listener registrations in insertion order and dispatches each fired event to every
 * listener whose registered type is the event's class or a supertype of it. The set is created
 * lazily on the first add and dropped to null by removing all, so every method first checks for
 * null.
 */
package jp.co.allatia.stateengine.listener;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.LinkedHashSet;

import jp.co.allatia.stateengine.engine.engineevent.EngineEvent;

public class Subject implements Observable {

    private LinkedHashSet<ListenerHandler> listeners;

    @Override
    public void addListener(Class<?> eventType, Listener listener) {
        if (this.listeners == null) {
            this.listeners = new LinkedHashSet<ListenerHandler>();
        }
        // Duplicate event type and listener pairs collapse into one entry through the handler's
        // equality.
        this.listeners.add(new ListenerHandler(eventType, listener));
    }

    @Override
    public void removeListener(final Class<?> eventType, final Listener target) {
        // ターゲットの指定とイベントタイプが一致するリスナーを削除する
        if (this.listeners != null) {
            Iterators.removeIf(this.listeners.iterator(), new Predicate<ListenerHandler>() {
                @Override
                public boolean apply(ListenerHandler m) {
                    // Matches the listener by identity rather than equals, while the event type is
                    // compared with equals.
                    return m.getListener() == target && m.getEventType().equals(eventType);
                }
            });
        }
    }

    @Override
    public void removeAllListeners() {
        this.listeners = null;
    }

    @Override
    public <E extends EngineEvent<E>, C> void fireEvent(E event, C context) {
        if (this.listeners == null) {
            return;
        }
        // Iterates over a snapshot copy, so a listener that adds or removes registrations during
        // its callback does not disturb this loop.
        ListenerHandler[] listenerArray = this.listeners.toArray(new ListenerHandler[this.listeners.size()]);
        for (int i = 0; i < listenerArray.length; i++) {
            // リスナーが対象イベントのリスナーの場合は、イベントをポストする
            if (listenerArray[i].getEventType().isAssignableFrom(event.getClass())) {
                listenerArray[i].getListener().listenTo(event, context);
            }
        }
    }
}
