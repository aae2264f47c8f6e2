/*
 * Contract for the key-value persister: call init before use, stage puts between beginTransaction
 * and endTransaction, and call finish to release resources. watch matters only when
 * isWatchNecessary is true.
 */
package jp.co.allatia.stateengine.persist;

import java.util.List;
import java.util.Map;

public interface Persistence {

    Map<String, Object> get(Object pk, Object lifetime);

    void put(Object pk, Object lifetime, Map<String, Object> value);

    boolean head(Object pklist, Object lifetime);

    void beginTransaction();

    void endTransaction();

    String getSchema();

    void init();

    void finish();

    String getTableName();

    void watch(List<Object> map);

    boolean isWatchNecessary();

}
