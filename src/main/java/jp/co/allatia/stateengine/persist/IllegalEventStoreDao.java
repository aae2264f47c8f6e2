/*
 * Records rejected event or read data as a new Datastore entity with a generated numeric id. The
 * entity stores the value text, its dataType, the error type and detail, a timestamp and a flag of
 * "0".
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.Map;

import jp.co.allatia.stateengine.annotation.Put;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IllegalEventStoreDao extends AbstractGcpDao implements ErrorDataPersistence {

    private static final Logger log = LogManager.getLogger(IllegalEventStoreDao.class);
    private static final String storeDef = "illegalEventDataStore.properties";

    @Put
    public void put(Object pk, Object lifetime, Map<String, Object>  value, Map<String, String> errorInfo) {
        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName() + " put: value:「" + ObjectUtils.toString(value) + "」");
        }

        // pk and lifetime are ignored, and each call allocates a fresh id, so repeated errors add
        // separate entities. value must contain dataType, because its toString is called. The
        // entity is stored only when endTransaction commits the thread's transaction.
        Key taskKey = datastore.allocateId(keyFactory.newKey());
        Entity entity = Entity.newBuilder(taskKey)
                .set(VALUE, StringValue.newBuilder(ObjectUtils.toString(value.get("value"))).setExcludeFromIndexes(true).build())
                .set("dataType", StringValue.of(value.get("dataType").toString()))
                .set("errorType", StringValue.of(errorInfo.get("errorType")))
                .set("errorInfo", StringValue.newBuilder(errorInfo.get("errorInfo")).setExcludeFromIndexes(true).build())
                .set(TIMESTAMP, Timestamp.now())
                .set(FLAG, StringValue.of("0"))
                .build();
        ThreadLocalTransaction.getThreadInstance().getTxn().put(entity);
    }

    protected String getStoreDef() {
        return storeDef;
    }

    public String getSchema() {
        return "event";
    }

}
