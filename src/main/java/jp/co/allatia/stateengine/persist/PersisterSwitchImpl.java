/*
 * Returns a new RedisDao when the configured persister database is memorystore, and a new
 * DatastoreDao for any other value; neither is initialized here.
 */
package jp.co.allatia.stateengine.persist;

import jp.co.allatia.stateengine.performance.AllatiaProperties;

public class PersisterSwitchImpl implements PersisterSwitch {

    @Override
    public Persistence getPersistence() {
        if ("memorystore".equals(AllatiaProperties.getPersister_db())) {
            return new RedisDao();
        }
        return new DatastoreDao();
    }
}
