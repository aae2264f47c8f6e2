/*
 * Inherits all behavior from DatastoreDao and adds or overrides nothing.
 */
package jp.co.allatia.stateengine.persist;

import jp.co.allatia.stateengine.test.persister.DatastoreDao;

public class RedisDao extends DatastoreDao {

}
