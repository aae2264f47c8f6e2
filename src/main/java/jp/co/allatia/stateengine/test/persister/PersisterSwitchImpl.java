/*
 * Supplies the in-memory DatastoreDao as the persistence; each call builds a new instance, but all
 * of them share DatastoreDao's static map.
 */
package jp.co.allatia.stateengine.test.persister;

import jp.co.allatia.stateengine.persist.Persistence;
import jp.co.allatia.stateengine.persist.PersisterSwitch;

public class PersisterSwitchImpl implements PersisterSwitch {

	@Override
	public Persistence getPersistence() {
		return new DatastoreDao();
	}

}
