/*
 * Records effector invocations as append-only Datastore entities. Each put allocates a new numeric
 * id, so the key and lifetime arguments are ignored and nothing is overwritten. The value map's
 * args entry is stored as JSON via toJasonStr and effectorName as its string form. Each entity
 * also gets a timestamp and a flag starting at false. get and head are not supported and throw.
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.BooleanValue;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.EffectorDataPersister;
import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Put;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@EffectorDataPersister
public class EffectorDataStoreDao extends AbstractGapDao {
    private static final Logger log = LogManager.getLogger(EffectorDataStoreDao.class);

    private static final String storeDef = "effectorDataStore.properties";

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

        // value must be non-null. A missing args entry is stored as the JSON text null, and a
        // missing effectorName as an empty string.
        Key taskKey = datastore.allocateId(keyFactory.newKey());

        Entity entity = Entity.newBuilder(taskKey)
                .set("args", StringValue.of(toJasonStr(value.get("args"))))
                .set("effectorName", StringValue.of(ObjectUtils.toString(value.get("effectorName"))))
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
