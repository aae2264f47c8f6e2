/*
 * Key-value persister over Cloud Datastore: each record is one entity named by pk.toString(). Its
 * value property holds a Kryo-serialized HashMap, next to a lifetime string and a write timestamp.
 * get and head read outside any transaction, while put only stages the entity in the thread's
 * transaction, so nothing is stored until endTransaction commits. Datastore failures in all three
 * become KvsException with the retry flag from isRetryAble.
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.BlobValue;
import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.exceptions.KvsException;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.util.Serializer.KryoSerializer;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatastoreDao extends AbstractGcpDao implements Persistence {

    private static final Logger log = LogManager.getLogger(DatastoreDao.class);
    /**
     * Properties file that init reads to get the entity kind, namespace and project.
     */
    private static final String storeDef = "persisterDataStore.properties";

    /**
     * Returns the deserialized map, or null when no entity has that key name. The lifetime
     * argument is only logged, not used to filter, so lifetime checks are left to the caller.
     */
    @Get
    public Map<String, Object> get(Object pklist, Object lifetime) {

        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName() + " get: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
        }

        String key = pklist.toString();
        Key pk = keyFactory.newKey(key);
        try {
            Entity entity = datastore.get(pk);
            if (entity == null) {
                return null;
            }

            KryoSerializer ser = new KryoSerializer(HashMap.class);
            // Decoding mirrors put, which serializes with a KryoSerializer for HashMap into the
            // value blob.
            Map<String, Object> valueMap = (Map<String, Object>) ser.deserialize(entity.getBlob(VALUE).toByteArray());

            if (log.isDebugEnabled()) {
                log.debug(getClass().getSimpleName() + " get結果: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime)
                        + "」 value:「" + valueMap + "」");
            }

            return valueMap;
        } catch (DatastoreException e) {
            KvsException ke = new KvsException(e.getCode(), e);
            ke.setRetryAble(isRetryAble(e.getCode()));
            throw ke;
        }
    }

    /**
     * Reports whether an entity with that key name exists; like get, it ignores lifetime apart
     * from logging.
     */
    @Head
    public boolean head(Object pklist, Object lifetime) {

        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName() + " head: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
        }

        String key = pklist.toString();
        Key pk = keyFactory.newKey(key);
        try {
            Entity entity = datastore.get(pk);
            if (entity == null) {
                return false;
            }

            if (log.isDebugEnabled()) {
                log.debug(getClass().getSimpleName() + " head結果存在します。");
            }
            return true;
        } catch (DatastoreException e) {
            KvsException ke = new KvsException(e.getCode(), e);
            ke.setRetryAble(isRetryAble(e.getCode()));
            throw ke;
        }
    }

    /**
     * Requires beginTransaction on this thread first, since the entity goes into that thread's
     * transaction and is written only when endTransaction commits. An existing entity with the
     * same key name is replaced whole.
     */
    @Put
    public void put(Object pklist, Object lifetime, Map<String, Object> value) {
        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName()
                    + " put: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」 value:「" + ObjectUtils.toString(value) + "」");
        }

        String key = pklist.toString();
        Key pk = keyFactory.newKey(key);

        KryoSerializer ser = new KryoSerializer(HashMap.class);

        byte[] bytes = ser.serialize(value);

        try {
            // The blob is excluded from indexes, so it is stored but cannot be queried on. The
            // lifetime is stored as its string form, so a null lifetime becomes an empty string.
            Entity entity = Entity.newBuilder(pk)
                    .set(VALUE, BlobValue.newBuilder(Blob.copyFrom(bytes)).setExcludeFromIndexes(true).build())
                    .set(LIFETIME, StringValue.of(ObjectUtils.toString(lifetime)))
                    .set(TIMESTAMP, Timestamp.now())
                    .build();

            ThreadLocalTransaction.getThreadInstance().getTxn().put(entity);
        } catch (DatastoreException e) {
            KvsException ke = new KvsException(e.getCode(), e);
            ke.setRetryAble(isRetryAble(e.getCode()));
            throw ke;
        }
    }

    protected String getStoreDef() {
        return storeDef;
    }


    /**
     * Returns persister only when the configured persister database is datastore, and an empty
     * string otherwise.
     */
    public String getSchema() {
        if ("datastore".equals(AllatiaProperties.getPersister_db())) {
            return "persister";
        }
        return "";
    }

    public void watch(List<Object> keys) {
        return;
    }

    /**
     * Always false, and watch does nothing, so callers set no watch on keys for this store.
     */
    public boolean isWatchNecessary() {
        return false;
    }

    @Override
    public void finish() {
        return;
    }

}
