package jp.co.allatia.stateengine.listener;

import jp.co.allatia.stateengine.engine.engineevent.EngineEvent;

public interface Observable {
    /**
     * リスナーを追加します。
     * @param eventType 登録対象イベント
     * @param listener 登録対象リスナー
     */
    public void addListener(Class<?> eventType, Listener listener);

    /**
     * リスナーを削除します。
     * @param eventType 削除対象イベント
     * @param listener 削除対象リスナー
     */
    public void removeListener(Class<?> eventType, Listener listener);

    /**
     * リスナーを全て削除します。
     */
    public void removeAllListeners();

    /**
     * Delivers the event with its context to the listeners registered for its type.
     */
    public <E extends EngineEvent<E>, C> void fireEvent(E event, C context);

}
