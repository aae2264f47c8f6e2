/*
 * Reads DSL version lists and serialized DSL models from Google Cloud Datastore for the state
 * engine. The constructor loads dslDataStore.properties, takes kind, namespace and projectId from
 * it, and builds a Datastore client and a key factory bound to those values. getDslVersion queries
 * the entities tagged as version records, and getDslModel fetches one entity by a key built from
 * version and start date, then deserializes its stored blob.
 */
package jp.co.allatia.stateengine.dsl.loader.gcp;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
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

import jp.co.allatia.stateengine.annotation.DslLoad;
import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DslUtils;
import jp.co.allatia.stateengine.util.PropertiesHolder;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * DslProvider chooses the DslService to instantiate by looking for this annotation.
 */
@DslLoad
public class DatastoreDslLoader implements DslService {
    private Datastore datastore;
    private KeyFactory keyFactory;
    private String kind;
    private String namespace;
    private String projectId;
    private Kryo kryo = new Kryo();

    private static String storeDef = "dslDataStore.properties";

    public DatastoreDslLoader() {
        // Loaderのプロパティ読み込み
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            // 外部プロパティー ファイルあり
            PropertiesUtils.load(System.getenv().get("CONF") + File.separator + storeDef);
        } else {
            // 内部プロパティー ファイル
            InputStream in = this.getClass().getResourceAsStream("/" + storeDef);
            if (in != null) {
                PropertiesUtils.load(in);
            }
        }
        // Configuration has to be read before the key factory is built, because kind, namespace
        // and projectId feed into it.
        loadConf();

        // getDefaultInstance takes credentials and project settings from the runtime environment,
        // while keys built by the factory below carry the configured projectId.
        datastore = DatastoreOptions.getDefaultInstance().getService();
        keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(namespace).setProjectId(projectId);
        SynchronizedCollectionsSerializer.registerSerializers(kryo);
        UnmodifiableCollectionsSerializer.registerSerializers(kryo);
    }

    private void loadConf() {
        // Per-file values stored under dslDataStore.properties take precedence over the shared
        // property lookup.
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

    // type=dsl_ver のエンティティからバージョンと適用開始日を取得
    @Override
    public Map<String, String> getDslVersion(String now) {
        // The query is narrowed only by the configured namespace and kind and by type equal to
        // dsl_ver; the composite filter holds a single condition.
        Query<Entity> query = Query
                .newEntityQueryBuilder().setNamespace(namespace).setKind(kind).setFilter(StructuredQuery.CompositeFilter.and(
                		StructuredQuery.PropertyFilter.eq("type", "dsl_ver")
                )).build();
        QueryResults<Entity> results = datastore.run(query);
        // Insertion order follows the query results; if two entities share a version, the later
        // one's start date replaces the earlier one.
        Map<String, String> map = Maps.newLinkedHashMap();
        while (results.hasNext()) {
            Entity entity = results.next();
            map.put(entity.getString("version"), entity.getString("effectiveStartDate"));
        }
        // An empty result is an error rather than an empty map, so callers never receive zero
        // versions from here.
        if (map.size() > 0)
            return map;
        else
            throw new StateEngineException("Dsl Ver情報見つかりません。");
    }

    @Override
    public DslModel getDslModel(String version, String effectiveStartDate) {
        String key = DslUtils.getDslWithVerKey(version, effectiveStartDate);

        // The entity is fetched by name key rather than queried, so it must have been stored under
        // exactly the string that DslUtils builds.
        Key pk = keyFactory.newKey(key);
        Entity entity = datastore.get(pk);
        if (entity != null) {
            Input input = new Input(entity.getBlob("value").toByteArray());
            // The value blob is read with Java serialization through the Kryo Input stream
            // wrapper, so the stored bytes must be a serialized DslModel.
            return (DslModel) SerializationUtils.deserialize(input);
        } else
            throw new StateEngineException("Dsl情報見つかりません。");
    }

}
