/*
 * Stores and reads state maps in Cloud Datastore, one entity per key built from the string form of
 * the primary-key list. put serializes the map with Kryo into an unindexed blob. It writes that
 * blob through the thread's current transaction, together with the lifetime string and a
 * timestamp. get and head read the entity back and count it as present only when its stored
 * lifetime string equals the requested one.
 */
package jp.co.allatia.stateengine.persist;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.BlobValue;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Put;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 状態永続化:DataStore用実装。
 */
public class DatastoreDao extends AbstractGcpDao {

    private static final Logger log = LogManager.getLogger(DatastoreDao.class);

    /**
     * Properties file name handed to the base class through getStoreDef.
     */
    private static final String storeDef = "persisterDataStore.properties";

    @Override
    @SuppressWarnings("unchecked")
    @Get
    public Map<String, Object> get(List pklist, Object lifetime) {

        if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName()
                    + " get: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
        }

        // The key name is List.toString(), so a list of "user1" and 5 becomes "[user1, 5]".
        // Element order and each element's toString shape the key, and two lists with equal string
        // forms share one entity.
        String key = pklist.toString();

        Key pk = keyFactory.newKey(key);
        // This read goes to datastore directly, not through the thread's transaction that put
        // uses.
        Entity entity = datastore.get(pk);

        if(entity != null) {
            Input input = new Input(
                    entity.getBlob("value").toByteArray());
            // Kryo decodes the blob written by put back into a HashMap. This happens before the
            // lifetime check, so a record with a mismatched lifetime is still decoded.
            Map<String, Object> valueMap = kryo.readObjectOrNull(input, HashMap.class);
            String lifetimeValue = entity.getString("lifetime");

            // Both sides are compared as strings. ObjectUtils.toString turns a null lifetime into
            // "", so a null request matches a record stored with a null lifetime, and a lifetime
            // of 3 matches a stored "3".
            if(ObjectUtils.equals(ObjectUtils.toString(lifetime), lifetimeValue)) {
                if (log.isDebugEnabled()) {
                    log.debug(this.getClass().getSimpleName()
                            + " get結果: Pk:「" + pklist.toString() + "」 lifetime:「"
                            + ObjectUtils.toString(lifetime) + "」 value:「" + valueMap + "」");
                }

                return valueMap;
            }
        }

        // Null covers both a missing entity and a lifetime mismatch, and callers cannot tell them
        // apart.
        return null;
    }

    @Override
    @Head
    public boolean head(List pklist, Object lifetime) {

        if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName()
                    + " head: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
        }

        String key = pklist.toString();

        Key pk = keyFactory.newKey(key);
        Entity entity = datastore.get(pk);

        if(entity != null) {
            String lifetimeValue = entity.getString("lifetime");

            // Same string comparison as get, without decoding the value blob.
            if(ObjectUtils.equals(ObjectUtils.toString(lifetime), lifetimeValue)) {
                if (log.isDebugEnabled()) {
                    log.debug(this.getClass().getSimpleName() + " head結果存在します。");
                }

                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Put
    public void put(List pklist, Object lifetime, Map<String, Object> value) {

        if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName()
                    + " put: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」 value:「"
                    + ObjectUtils.toString(value) + "」");
        }

        String key = pklist.toString();
        Key pk = keyFactory.newKey(key);

        // The buffer starts at one byte and grows as Kryo writes, up to Integer.MAX_VALUE bytes.
        Output output = new Output(1, Integer.MAX_VALUE);
        kryo.writeObject(output, value);

        // The existing entity is read inside the thread's transaction to choose between insert and
        // update.
        Entity entity = ThreadLocalTransaction.getThreadInstance().getTxn().get(pk);

        // The blob is excluded from indexes because Datastore limits the size of indexed values.
        // Lifetime is stored in the same string form that get and head compare against, and
        // timestamp records the write time.
        Entity newEntity = Entity.newBuilder(pk)
                .set("value",
                        BlobValue.newBuilder(
                                Blob.copyFrom(output.getBuffer()))
                                .setExcludeFromIndexes(true).build())
                .set("lifetime",
                        StringValue.of(ObjectUtils.toString(lifetime)))
                .set("timestamp", Timestamp.now())
                .build();

        // Null means the transaction sees no entity under this key, so put inserts one; otherwise
        // update replaces the existing entity.
        if (entity == null) {
            ThreadLocalTransaction.getThreadInstance().getTxn().put(newEntity);
        } else {
            ThreadLocalTransaction.getThreadInstance().getTxn().update(entity, newEntity);
        }
    }

    @Override
    protected String getStoreDef() {
        return storeDef;
    }

    @Override
    public String getSchema() {
        return "persister";
    }
}
