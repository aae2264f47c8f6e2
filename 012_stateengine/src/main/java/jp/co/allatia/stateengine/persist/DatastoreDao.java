/*
 * Stores state maps in Datastore under a key named by the string form of the primary-key list.
 * Each entity is tagged with a lifetime string that reads must match. put serialises the map with
 * the inherited Kryo into an unindexed blob. get decodes it back as a HashMap, and head only
 * checks presence; both treat a lifetime mismatch as absent. All three methods call datastore
 * directly, not the txn opened by beginTransaction.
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
import jp.co.allatia.stateengine.annotation.Persister;
import jp.co.allatia.stateengine.annotation.Put;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Persister("persister")
public class DatastoreDao extends AbstractGapDao {
    private static final Logger log = LogManager.getLogger(DatastoreDao.class);

    private static final String storeDef = "persisterDataStore.properties";

    @Override
    @Get
    public Map<String, Object> get(List pklist, Object lifetime) {
        if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName() + " get: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
        }

        // The key name is List.toString, so a list of "a" and 1 becomes "[a, 1]", and lists with
        // equal string forms share one entity.
        String key = pklist.toString();

        Key pk = keyFactory.newKey(key);
        Entity entity = datastore.get(pk);
        if (entity != null) {
            Input input = new Input(entity.getBlob("value").toByteArray());
            Map<String, Object> valueMap = kryo.readObjectOrNull(input, HashMap.class);
            String lifetimeValue = entity.getString("lifetime");

            // A null lifetime compares as the empty string. An entity written under another
            // lifetime yields null, the same as a missing one.
            if (ObjectUtils.equals(ObjectUtils.toString(lifetime), lifetimeValue)) {
                if (log.isDebugEnabled()) {
                    log.debug(this.getClass().getSimpleName() + " get結果: Pk:「" +
                            pklist.toString() + "」 lifetime:「" +
                            ObjectUtils.toString(lifetime) + "」 value:「" + valueMap + "」");
                }
                return valueMap;
            }
        }

        return null;
    }

    @Override
    @Head
    public boolean head(List pklist, Object lifetime) {
        if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName() + " head: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
        }

        String key = pklist.toString();

        Key pk = keyFactory.newKey(key);
        Entity entity = datastore.get(pk);
        if (entity != null) {
            String lifetimeValue = entity.getString("lifetime");

            // Applies the same lifetime rule as get, without decoding the blob.
            if (ObjectUtils.equals(ObjectUtils.toString(lifetime), lifetimeValue)) {
                if (log.isDebugEnabled()) {
                    log.debug(this.getClass().getSimpleName() + " head結果存在します。");
                }
                return true;
            }
        }
        return false;
    }

    @Override
    @Put
    public void put(List pklist, Object lifetime, Map<String, Object> value) {
        if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName() + " put: Pk:「" + pklist.toString() +
                    "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」 value:「" + ObjectUtils.toString(value) + "」");
        }

        String key = pklist.toString();

        Key pk = keyFactory.newKey(key);
        // Starts from a one-byte buffer that Kryo grows as needed, up to Integer.MAX_VALUE.
        Output output = new Output(1, Integer.MAX_VALUE);
        kryo.writeObject(output, value);
        // Excluding the blob from indexes keeps it clear of Datastore's size limit for indexed
        // values. The timestamp records each write and is not read back here. Putting to an
        // existing key replaces that entity.
        Entity entity = Entity.newBuilder(pk)
                .set("value", BlobValue.newBuilder(Blob.copyFrom(output.getBuffer())).setExcludeFromIndexes(true).build())
                .set("lifetime", StringValue.of(ObjectUtils.toString(lifetime)))
                .set("timestamp", Timestamp.now())
                .build();
        datastore.put(entity);
    }

    @Override
    protected String getStoreDef() {
        return storeDef;
    }
}
