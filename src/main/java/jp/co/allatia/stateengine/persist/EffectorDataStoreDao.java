/*
 * Records a failed effector call as a new Datastore entity with a generated numeric id. The entity
 * holds the JSON of the call's arguments, the effector name, the error type and detail, a
 * timestamp and a flag set to "0".
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.Map;

import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.util.JacksonUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EffectorDataStoreDao extends AbstractGcpDao implements ErrorDataPersistence {

    private static final Logger log = LogManager.getLogger(EffectorDataStoreDao.class);
    private static final String storeDef = "effectorDataStore.properties";

    @Put
    public void put(Object pk, Object lifetime, Map<String, Object> value, Map<String, String> errorInfo) {
        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName() + " put: value:「" + ObjectUtils.toString(value) + "」");
        }

        // pk and lifetime are ignored. allocateId gets a fresh id for the incomplete key, so each
        // call adds a new entity rather than overwriting one. The put joins the thread's
        // transaction, so beginTransaction must come first and endTransaction commits it.
        Key taskKey = datastore.allocateId(keyFactory.newKey());
        // args is stored as JSON text and, like errorInfo, excluded from indexes; effectorName
        // must be a String or the cast fails.
        Entity entity = Entity.newBuilder(taskKey)
                .set("args", StringValue.newBuilder(ObjectUtils.toString(JacksonUtils.writeValueAsString(value.get("args")))).setExcludeFromIndexes(true).build())
                .set("effectorName", StringValue.of((String) value.get("effectorName")))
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
        return "effector";
    }

}
