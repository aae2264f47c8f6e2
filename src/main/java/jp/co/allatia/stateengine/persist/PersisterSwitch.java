/*
 * Supplies the Persistence implementation used for persister data.
 */
package jp.co.allatia.stateengine.persist;

public interface PersisterSwitch {

    Persistence getPersistence();
}
