/*
 * Supplies DSL versions and models from Cloud Datastore for DslProvider. The constructor loads
 * dslDataStore.properties and reads kind, namespace and projectId from it. Only then does it build
 * the Datastore client and the key factory that getDslModel uses. getDslVersion lists every
 * version entity, and getDslModel fetches one stored model by a key derived from version and start
 * date and deserializes it.
 */
package jp.co.allatia.stateengine.dsl.loader.gcp;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.Query;
import com.google.cloud.datastore.QueryResults;
import com.google.cloud.datastore.StructuredQuery;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DslUtils;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * ＣＬＯＵＤ Datastore からDslをロードするクラス
 *
 *
 */
public class DatastoreDslLoader implements DslService {

    /** データベース接続 */
    private Datastore datastore;

    /** キーファクトリー */
    private KeyFactory keyFactory;

    /**
     * The entity kind is used for both the version query and the model key; it comes from the
     * properties file, as namespace and projectId do.
     */
    private String kind;

    private String namespace;

    private String projectId;

    private static String storeDef = "dslDataStore.properties";

    /**
     * コンストラクター
     */
    public DatastoreDslLoader() {
        // With CONF set, the path under that directory goes straight to PropertiesUtils.load;
        // otherwise the classpath root is tried, and a missing resource leaves nothing loaded.
        if(StringUtils.isNotEmpty(System.getenv().get("CONF"))){
            PropertiesUtils.load(System.getenv().get("CONF")+File.separator+storeDef);
        } else {
            InputStream in =  getClass().getResourceAsStream("/" + storeDef);
            if(in != null){
                PropertiesUtils.load(in);
            }
        }

        loadConf();

        // The client comes from the default options, so project and credentials follow the
        // library's default environment; projectId affects only the keys built by keyFactory.
        datastore = DatastoreOptions.getDefaultInstance().getService();
        keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(namespace).setProjectId(projectId);
    }

    /**
     * 設定ロード
     */
    private void loadConf() {

        kind = PropertiesUtils.getProperty("kind");
        namespace = PropertiesUtils.getProperty("namespace");
        projectId = PropertiesUtils.getProperty("projectId");

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getDslVersion(String now) {

        // Selects entities whose type property is dsl_ver in the configured namespace and kind;
        // filtering by date is left to the caller.
        Query<Entity> query = Query.newEntityQueryBuilder().setNamespace(namespace)
                .setKind(kind)
                .setFilter(StructuredQuery.CompositeFilter.and(
                        
                        StructuredQuery.PropertyFilter.eq("type", "dsl_ver"))
                        )
                .build();

        QueryResults<Entity> results = datastore.run(query);

        // Insertion order follows the query results, and a version appearing twice keeps the later
        // entity's start date.
        Map<String, String> map = Maps.newLinkedHashMap();
        while (results.hasNext()) {
            Entity entity = results.next();
            map.put(entity.getString("version"), entity.getString("effectiveStartDate"));
        }
        // An empty result is raised as an error rather than returned as an empty map, so callers
        // never receive zero versions.
        if (map.size() > 0) {
            return map;
        } else {
            throw new StateEngineException(ErrorKind.DSL_ERROR,"Dsl Ver情報見つかりません。");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DslModel getDslModel(String version , String effectiveStartDate) {

        String key = DslUtils.getDslWithVerKey(version, effectiveStartDate);

        Key pk = keyFactory.newKey(key);

        // A missing key yields null, which is handled below as a DSL_ERROR naming the version and
        // start date.
        Entity entity = datastore.get(pk);

        // The value blob must hold a Java-serialized DslModel; any other type fails the cast with
        // ClassCastException.
        if (entity != null) {
            // 逆シリアル化
            DslModel model = (DslModel) SerializationUtils.deserialize(entity.getBlob("value").toByteArray());
            return model;
        } else {
            throw new StateEngineException(ErrorKind.DSL_ERROR,"Dsl情報見つかりません。version:「" + version  + "」effectiveStartDate:「" + effectiveStartDate +"」");
        }
    }

}
