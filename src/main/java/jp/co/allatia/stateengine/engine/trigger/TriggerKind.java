/*
 * Lists the five kinds a trigger can report about itself.
 */
package jp.co.allatia.stateengine.engine.trigger;

public enum TriggerKind {
    INITIAL, EXTERNAL, AUTO, LINKAGE, AUTO_LINKAGE;
}
