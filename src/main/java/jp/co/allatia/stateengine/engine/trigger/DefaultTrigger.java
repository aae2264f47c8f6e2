/*
 * Immutable pairing of a trigger id with its kind. Each is* check compares the kind with one
 * constant (EXTERNAL, AUTO or INITIAL), so at most one is true, and all three are false for any
 * other kind or a null kind.
 */
package jp.co.allatia.stateengine.engine.trigger;

import jp.co.allatia.stateengine.engine.StateEngine;

/**
 * トリガーの標準実装.
 *
 * @param <M> モデル
 */
public class DefaultTrigger<M extends StateEngine<M, S, T, C>, S, T, C> implements Trigger<M, S, T, C> {

    private static final long serialVersionUID = 1L;

    /** トリガーID */
    private final T triggerId;

    /** トリガーの種別 */
    private final TriggerKind triggerKind;

    /**
     * コンストラクタ.
     *
     * @param triggerId   トリガーID
     * @param triggerKind トリガーの種別
     */
    public DefaultTrigger(T triggerId, TriggerKind triggerKind) {
        this.triggerId = triggerId;
        this.triggerKind = triggerKind;
    }

    @Override
    public TriggerKind getTriggerKind() {
        return triggerKind;
    }

    @Override
    public boolean isExternalTrigger() {
        return triggerKind == TriggerKind.EXTERNAL;
    }

    @Override
    public boolean isAutoTrigger() {
        return triggerKind == TriggerKind.AUTO;
    }

    @Override
    public boolean isInitialTrigger() {
        return triggerKind == TriggerKind.INITIAL;
    }

    @Override
    public T getTriggerId() {
        return triggerId;
    }
}
