/*
 * Pairs an event class with a listener so a subject can hold registrations in a set; equality and
 * hashing use both fields, so adding the same pair twice yields one entry.
 */
package jp.co.allatia.stateengine.listener;

public class ListenerHandler {
    // 登録済イベントタイプ
    private Class<?> eventType;
    // 登録済リスナー
    private Listener listener;

    public ListenerHandler(Class<?> eventType, Listener listener) {
        this.eventType = eventType;
        this.listener = listener;
    }

    public Class<?> getEventType() {
        return eventType;
    }

    public Listener getListener() {
        return listener;
    }

    @Override
    public int hashCode() {
        // オブジェクトのハッシュコードを返す
        int hash = this.eventType.hashCode();
        // Mixing in the event type means the same listener registered for different event types
        // hashes to different entries.
        hash = 17 * hash + this.listener.hashCode();
        return hash;

    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;

        // Requires an exact class match, not instanceof, so a subclass instance never equals a
        // plain handler.
        if (obj == null || obj.getClass() != this.getClass()) return false;

        // 変数名tにthisオブジェクトと同じ型へキャストして代入
        ListenerHandler t = (ListenerHandler) obj;
        // thisオブジェクトの各フィールドとtオブジェクトの各フィールドを比較して結果を返す
        return (this.eventType == t.eventType ||
                (this.eventType != null && this.eventType.equals(t.eventType)))
                && (this.listener == t.listener ||
                (this.listener != null && this.listener.equals(t.listener)));
    }
}
