/*
 * Deletes expired entities of one Datastore kind and commits a transaction with a bounded number
 * of retries. The constructor loads a properties file, from the CONF folder or else the classpath.
 * It then reads kind, namespace, project ID and retry count, and builds the Datastore client and
 * key factory from them. deleteRecord scans every entity of the kind and compares its lifetime
 * string with a per-name or common threshold. It deletes each entity whose lifetime is not after
 * that threshold. Callers are expected to call beginTransaction before endTransaction, because
 * endTransaction commits the transaction that beginTransaction opened.
 */
package jp.co.allatia.gcp.dataflow.housekeep;

import com.esotericsoftware.kryo.Kryo;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.Query;
import com.google.cloud.datastore.QueryResults;
import com.google.cloud.datastore.Transaction;
import com.google.common.collect.Sets;

import de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.util.PropertiesHolder;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Datastore トランザクション管理.
 *
 */
public class DatastoreDao {
    /** ログユーティリティ. */
    private static final Logger log = LogManager.getLogger(DatastoreDao.class);

    
    /** キー：種類. */
    private static final String KIND = "kind";
    /** キー：名前space. */
    private static final String NAMESPACE = "namespace";
    /** キー：プロジェクトID. */
    private static final String PROJECT_ID = "projectId";
    /** キー：リトライ回数. */
    private static final String RETRY_TIMES = "retryTimes";
    /** ライフタイム. */
    private static final String LIFETIME = "lifetime";

    /** persisterのプロパティーファイル. */
    private static final String PROP_FILE = "persisterDataStore.properties";

    /**
     * Datastoreサービス.
     */
    protected Datastore datastore;

    /**
     * キーファクトリ.
     */
    protected KeyFactory keyFactory;

    /**
     * シリアライザ.
     */
    protected Kryo kryo = new Kryo();

    /**
     * トランザクション.
     */
    protected Transaction txn;

    /**
     * persister種類.
     */
    protected String kind;

    /**
     * persister名前space.
     */
    protected String namespace;

    /**
     * persisterプロジェクトID.
     */
    protected String projectId;

    /**
     * persisterリトライ回数.
     */
    protected int retryTimes;


    /**
     * コンストラクタ
     */
    public DatastoreDao() {

        // When the CONF environment variable is set, the file is loaded from that folder;
        // otherwise it is loaded from the classpath root.
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            PropertiesUtils.load(System.getenv().get("CONF") + File.separator + this.getStoreDef());
        } else {
            // A missing classpath resource is skipped silently, so loadConf then falls back to
            // whatever properties are already loaded.
            InputStream in = this.getClass().getResourceAsStream("/" + this.getStoreDef());
            if (in != null) {
                PropertiesUtils.load(in);
            }

        }
        // Has to run before the key factory is built, because kind, namespace and projectId come
        // from it.
        this.loadConf();
        this.datastore = DatastoreOptions.getDefaultInstance().getService();
        this.keyFactory = this.datastore.newKeyFactory().setKind(this.kind).setNamespace(this.namespace)
                .setProjectId(this.projectId);

        // Registers serializers for the JDK synchronized and unmodifiable collection wrappers on
        // this instance's Kryo.
        SynchronizedCollectionsSerializer.registerSerializers(this.kryo);
        UnmodifiableCollectionsSerializer.registerSerializers(this.kryo);

    }

    /**
     * 設定読み込み
     */
    private void loadConf() {
        // An entry for this file in the per-thread property map takes precedence over the global
        // properties in PropertiesUtils.
        if (PropertiesHolder.getThreadInstance().getPropertyFileMap().containsKey(this.getStoreDef())) {
            this.kind = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(this.getStoreDef()).get(KIND);
            this.namespace = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(this.getStoreDef())
                    .get(NAMESPACE);
            this.projectId = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(this.getStoreDef())
                    .get(PROJECT_ID);
            String retry = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(this.getStoreDef())
                    .get(RETRY_TIMES);
            // retryTimes stays 0 when the property is absent or empty; a non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            if (StringUtils.isNotEmpty(retry)) {
                this.retryTimes = Integer.valueOf(retry);
            }

        } else {
            this.kind = PropertiesUtils.getProperty(KIND);
            this.namespace = PropertiesUtils.getProperty(NAMESPACE);
            this.projectId = PropertiesUtils.getProperty(PROJECT_ID);
            String retry = PropertiesUtils.getProperty(RETRY_TIMES);
            if (StringUtils.isNotEmpty(retry)) {
                this.retryTimes = Integer.valueOf(retry);
            }
        }
    }


    /**
     * データ削除
     */
    public void deleteRecord(String common_duration_to, Map<String, String> personalDurSet) {
        if (log.isInfoEnabled()) {
            log.info("common設定:" + common_duration_to);
            log.info("個別設定:" + personalDurSet);
        }
        // Unfiltered query over the whole kind in the configured namespace; each delete below goes
        // directly to the Datastore service.
        Query<Entity> query = Query.newEntityQueryBuilder().setNamespace(namespace).setKind(this.kind).build();
        QueryResults<Entity> results = this.datastore.run(query);
        while (results.hasNext()) {
            Entity entity = results.next();
            // Lifetime is read as a string and compared lexicographically below, so it must share
            // the format of the thresholds.
            String lifetime = entity.getString(LIFETIME);
            String entityKey = entity.getKey().getName();
            if (log.isDebugEnabled()) {
                log.debug("名前:「" + entityKey + "」");
            }
            // キー名の先頭と末尾の1文字を除き、カンマ区切りで名前に分解する

            Set<String> keys = Sets.newHashSet(entityKey.substring(1, entityKey.length() - 1).split(","));
            // Set once any name in the key has its own threshold, so that the common threshold is
            // then not applied.
            boolean personal = false;
            for (String entityKeyStr : keys) {
                // Trimming removes the blank left after each comma: for the key name "[a, b]", the
                // split gives "a" and " b", and the names checked are "a" and "b".
                entityKeyStr = entityKeyStr.trim();
                if (personalDurSet.containsKey(entityKeyStr)) {
                    if (log.isDebugEnabled()) {
                        log.debug("名前:「" + entityKeyStr + "」ライフタイム：「" + lifetime + "」閾値：「"
                                + personalDurSet.get(entityKeyStr) + "」");
                    }
                    // Deletes when the lifetime is equal to or earlier than the threshold by
                    // string order.
                    if (lifetime.compareTo(personalDurSet.get(entityKeyStr)) <= 0) {
                        if (log.isInfoEnabled()) {
                            log.info(entityKey + "のレコードのライフタイム切りましたので、削除します。");
                        }
                        this.datastore.delete(entity.getKey());
                    }
                    // Marked even when the entity is kept, so a per-name threshold always
                    // overrides the common one.
                    personal = true;
                }
            }

            // The common threshold applies only when no name matched and common_duration_to is
            // non-empty.
            if (!personal && StringUtils.isNotEmpty(common_duration_to)) {
                if (lifetime.compareTo(common_duration_to) <= 0) {
                    if (log.isInfoEnabled()) {
                        log.info(
                                entityKey + "のレコードのライフタイム切りましたので、削除します。ライフタイム：「" + lifetime + "」閾値：「" +
                         common_duration_to + "」");
                    }
                    this.datastore.delete(entity.getKey());
                }
            }

        }
    }


    /**
     *
     * @return データストアdefファイル
     */
    protected String getStoreDef() {
        // Both the constructor and loadConf use this name to locate the file and its entry in the
        // per-thread map.
        return PROP_FILE;
    }

    /**
     * トランザクション開始処理
     */
    public void beginTransaction() {
        // Must run before endTransaction, which otherwise hits a null txn.
        this.txn = this.datastore.newTransaction();
    }

    /**
     * トランザクション終了処理
     */
    public void endTransaction() {
        // With retryTimes 2, commit is tried up to three times; the third failure rolls back and
        // is rethrown, and with 0 the first failure is rethrown.
        int retries = retryTimes;
        while (true) {
            boolean retry = false;
            try {
                this.txn.commit();
                break;
            } catch (DatastoreException e) {
                if (retries == 0) {
                    throw e;
                }
                if (log.isDebugEnabled()) {
                    log.debug("persister commit retryします。「" + retries + "」回目");
                }
                retries--;
                retry = true;
            } finally {
                // The transaction is rolled back only when no further commit attempt follows.
                if (!retry && this.txn.isActive()) {
                    this.txn.rollback();
                }
            }
        }
    }

    /**
     * @return retryTimes
     */
    public int getRetryTimes() {
        // Value read by loadConf, 0 when not configured.
        return this.retryTimes;
    }

}
