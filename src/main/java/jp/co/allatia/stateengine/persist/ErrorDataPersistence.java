/*
 * Contract for stores that record rejected data: call init first, then stage each put between
 * beginTransaction and endTransaction.
 */
package jp.co.allatia.stateengine.persist;

import java.util.Map;

public interface ErrorDataPersistence {

    void put(Object pk, Object lifetime, Map<String, Object> value, Map<String, String> errorInfo);

    void beginTransaction();

    void endTransaction();

    String getSchema();

    void init();

}
