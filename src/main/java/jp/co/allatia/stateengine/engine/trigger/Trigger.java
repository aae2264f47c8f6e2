package jp.co.allatia.stateengine.engine.trigger;

import java.io.Serializable;

import jp.co.allatia.stateengine.engine.StateEngine;

/**
 * トリガー.
 *
 * @param <M> モデル
 */
public interface Trigger<M extends StateEngine<M, S, T, C>, S, T, C> extends Serializable {


    /**
     * イベントの種類を判別する
     * @return トリガーの種別
     */
    TriggerKind getTriggerKind();

    /**
     * 外部トリガーか.
     *
     * @return 外部トリガーか否か
     */
    boolean isExternalTrigger();

    /**
     * Reports whether this trigger fires automatically rather than from an external event.
     */
    boolean isAutoTrigger();

    /**
     * Reports whether this is the trigger that starts the engine in its initial state.
     */
    boolean isInitialTrigger();

    /**
     * トリガーIDを取得する.
     *
     * @return トリガーID
     */
    T getTriggerId();
}
