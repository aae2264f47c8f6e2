/*
 * Loads DSL version lists and stored DSL models from Cloud Datastore for the DslService interface.
 * The constructor finds a settings file, either in the directory named by the CONF environment
 * variable or on the classpath. loadConf then reads kind, namespace and projectId from it, and
 * only after that are the Datastore client and key factory built. getDslVersion returns a map of
 * version to effectiveStartDate. A caller can pass one such pair to getDslModel, which fetches
 * that entity by key and deserializes its stored model.
 */
package jp.co.allatia.stateengine.dsl.loader.gcp;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.EntityQuery;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.Query;
import com.google.cloud.datastore.QueryResults;
import com.google.cloud.datastore.StructuredQuery;
import com.google.common.collect.Maps;

import de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DslUtils;
import jp.co.allatia.stateengine.util.PropertiesHolder;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * GCP の Cloud Datastore から DSL のバージョン情報と DSL モデルを取得します。
 */
public class DatastoreDslLoader implements DslService {
    private Datastore datastore;
    private KeyFactory keyFactory;
    private String kind;
    private String namespace;
    private String projectId;
    private Kryo kryo = new Kryo();
    /**
     * Used three ways: as a file name under CONF, as a classpath resource at the root, and as the
     * key into the PropertiesHolder file map.
     */
    private static String storeDef = "dslDataStore.properties";

    public DatastoreDslLoader() {
        // CONF must be set and non-empty to win. Otherwise the classpath resource is tried, and if
        // it is absent nothing is loaded and loadConf still runs.
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            PropertiesUtils.load(System.getenv().get("CONF") + File.separator + storeDef);
        } else {
            InputStream in = getClass().getResourceAsStream("/" + storeDef);
            if (in != null) {
                PropertiesUtils.load(in);
            }
        }
        // Must run before the key factory is built, since the factory takes kind, namespace and
        // projectId, which stay null if no setting was found.
        loadConf();
        datastore = DatastoreOptions.getDefaultInstance().getService();
        keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(namespace).setProjectId(projectId);
        SynchronizedCollectionsSerializer.registerSerializers(kryo);
        UnmodifiableCollectionsSerializer.registerSerializers(kryo);
    }

    private void loadConf() {
        // Settings held for the current thread under this file name take precedence over the
        // global PropertiesUtils values.
        if (PropertiesHolder.getThreadInstance().getPropertyFileMap().containsKey(storeDef)) {
            kind = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(storeDef).get("kind");
            namespace = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(storeDef).get("namespace");
            projectId = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(storeDef).get("projectId");
        } else {
            kind = PropertiesUtils.getProperty("kind");
            namespace = PropertiesUtils.getProperty("namespace");
            projectId = PropertiesUtils.getProperty("projectId");
        }
    }

    @Override
    public Map<String, String> getDslVersion(String now) {
        Query<Entity> query = Query.newEntityQueryBuilder()
                .setNamespace(namespace)
                .setKind(kind)
                .setFilter(
                        StructuredQuery.CompositeFilter.and(
                                StructuredQuery.PropertyFilter.eq("type", "dsl_ver")
                        )
                ).build();

        QueryResults<Entity> results = datastore.run(query);
        // A linked map keeps the query's result order. A repeated version keeps its first position
        // but the last effectiveStartDate read.
        Map<String, String> map = Maps.newLinkedHashMap();
        while (results.hasNext()) {
            Entity entity = results.next();
            map.put(entity.getString("version"), entity.getString("effectiveStartDate"));
        }
        // An empty result is never returned; it becomes an exception instead.
        if (map.size() > 0) return map;
        throw new StateEngineException("Dsl Ver情報見つかりません。");
    }

    @Override
    public DslModel getDslModel(String version, String effectiveStartDate) {
        // The derived key name must equal the one the entity was saved under, or get returns null.
        String key = DslUtils.getDslWithVerKey(version, effectiveStartDate);
        Key pk = keyFactory.newKey(key);
        Entity entity = datastore.get(pk);
        if (null != entity) {
            // The "value" blob is wrapped as a stream and read with Java deserialization. A stored
            // object that is not a DslModel fails the cast with ClassCastException.
            Input input = new Input(entity.getBlob("value").toByteArray());
            return (DslModel) SerializationUtils.deserialize(input);
        }
        throw new StateEngineException("Dsl" + "情報見つかりません。version:「" + version + "」effectiveStartDate:「" + effectiveStartDate + "」");
    }
}
