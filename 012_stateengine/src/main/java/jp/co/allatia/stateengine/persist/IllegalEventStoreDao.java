/*
 * Appends one Datastore entity per put, holding the string form of the value map's event entry, a
 * timestamp and a flag set to false. Datastore allocates the id, so key and lifetime go unused and
 * repeated events produce separate entities. Reading is not supported: get and head throw
 * UnsupportedOperationException.
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.BooleanValue;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.IllegalDataPersister;
import jp.co.allatia.stateengine.annotation.Put;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IllegalDataPersister
public class IllegalEventStoreDao extends AbstractGapDao {
    private static final Logger log = LogManager.getLogger(IllegalEventStoreDao.class);

    private static final String storeDef = "illegalEventDataStore.properties";

    @Override
    @Get
    public Map<String, Object> get(List pk, Object lifetime) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Put
    public void put(List key, Object lifetime, Map<String, Object> value) {
        if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName() +
                    " put: value:「" + ObjectUtils.toString(value) + "」");
        }

        // A missing event entry is stored as an empty string, while a null value map throws
        // NullPointerException on the lookup.
        Key taskKey = datastore.allocateId(keyFactory.newKey());
        Entity entity = Entity.newBuilder(taskKey)
                .set("value", StringValue.of(ObjectUtils.toString(value.get("event"))))
                .set("timestamp", Timestamp.now())
                .set("flag", BooleanValue.of(false))
                .build();
        datastore.put(entity);
    }

    @Override
    public boolean head(List pklist, Object lifetime) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getStoreDef() {
        return storeDef;
    }
}
