/*
 * Stores a serialized DSL object in Google Cloud Datastore as two entities: a version record keyed
 * by the version alone, and the DSL record keyed by version and effective start date. The
 * constructor must run first, because it loads dslDataStore.properties, reads kind, namespace and
 * projectId, and builds the key factory used by every write. Writes go into the transaction opened
 * by beginTransaction while it is active, and otherwise straight to Datastore; endTransaction
 * commits that transaction.
 */
package jp.co.allatia.stateengine.dsl.register;

import com.esotericsoftware.kryo.Kryo;
import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.BlobValue;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.StringValue;
import com.google.cloud.datastore.Transaction;

import de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.dsl.DslRegistService;
import jp.co.allatia.stateengine.util.PropertiesUtils;
import jp.co.allatia.stateengine.util.DslUtils;
import jp.co.allatia.stateengine.util.PropertiesHolder;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ＤＳＬをGCPのデータストアに登録します。
 */
public class DatastoreDslRegister implements DslRegistService {

  private static final Logger log = LogManager.getLogger(
      DatastoreDslRegister.class);

  private Datastore datastore;
  private KeyFactory keyFactory;
  /**
   * Null until beginTransaction runs; while it is null or inactive, writes bypass it.
   */
  private Transaction txn;

  private String kind;
  private String namespace;
  private String projectId;
  private Kryo kryo = new Kryo();

  private static String storeDef = "dslDataStore.properties";

  /**
   * コンストラクタ
   */
  public DatastoreDslRegister() {
    // プロパティファイルの読み込み
    if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
      // A CONF directory takes precedence over the classpath copy; if neither source exists,
      // nothing is loaded and loadConf may leave the settings null.
      PropertiesUtils.load(System.getenv().get("CONF") + File.separator + storeDef);
    } else {
      // クラスパスから読み込み
      InputStream in = getClass().getResourceAsStream("/" + storeDef);
      if (in != null) {
        PropertiesUtils.load(in);
      }
    }

    loadConf();
    // GCP認証情報を取得
    datastore = DatastoreOptions.getDefaultInstance().getService();
    // Every key from this factory carries the configured kind, namespace and project, so both
    // entity types land in the same kind.
    keyFactory = datastore.newKeyFactory()
        .setKind(kind)
        .setNamespace(namespace)
        .setProjectId(projectId);

    // Kryo拡張
    SynchronizedCollectionsSerializer.registerSerializers(kryo);
    UnmodifiableCollectionsSerializer.registerSerializers(kryo);
  }

  private void loadConf() {
    // Values registered for this file in PropertiesHolder's thread instance override those read
    // through PropertiesUtils.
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

  /**
   * The version record is written before the DSL record; outside a transaction these are two
   * independent puts, so a failure in the second leaves the first stored.
   */
  @Override
  public void register(String version, String effectiveStartDate, Serializable obj) {
    // Dslバージョンの登録
    registerVer(version, effectiveStartDate);
    // Dsl登録用モデルを登録
    Key pk = keyFactory.newKey(DslUtils.getDslWithVerKey(version, effectiveStartDate));
    // The value uses Java serialization and is excluded from indexes, since Datastore caps indexed
    // blob values at 1500 bytes.
    Entity entity = Entity.newBuilder(pk)
        .set("type", StringValue.newBuilder("dsl").build())
        .set("version", StringValue.newBuilder(version).build())
        .set("effectiveStartDate", StringValue.newBuilder(effectiveStartDate).build())
        .set("timestamp", Timestamp.now())
        .set("value", BlobValue.newBuilder(Blob.copyFrom(SerializationUtils.serialize(obj)))
            .setExcludeFromIndexes(true)
            .build())
        .build();

    // Inside an active transaction the put is buffered until commit; otherwise it is written
    // immediately.
    if (txn != null && txn.isActive()) {
      txn.put(entity);
    } else {
      datastore.put(entity);
    }
  }

  /**
   * Ｄｓｌのバージョンを登録します。
   *
   * @param version ＤＳＬバージョン
   * @param effectiveStartDate 適用開始日
   */
  public void registerVer(String version, String effectiveStartDate) {
    log.debug("Dsl Ver情報登録します。version:" + version + " 適用開始日：" + effectiveStartDate);
    // The key depends only on the version, so registering the same version again overwrites this
    // record with the newest effective start date and timestamp.
    Key pk = keyFactory.newKey(DslUtils.getVerKey(version));
    Entity entity = Entity.newBuilder(pk)
        .set("type", StringValue.newBuilder("dsl_ver").build())
        .set("version", StringValue.newBuilder(version).build())
        .set("effectiveStartDate", StringValue.newBuilder(effectiveStartDate).build())
        .set("timestamp", Timestamp.now())
        .build();

    if (txn != null && txn.isActive()) {
      txn.put(entity);
    } else {
      datastore.put(entity);
    }
    log.debug("Dsl Ver情報登録しました。version:" + version + " 適用開始日：" + effectiveStartDate);
  }

  public void beginTransaction() {
    txn = datastore.newTransaction();
  }

  public void endTransaction() {
    // beginTransaction must have been called first, or txn is null here; if the transaction is
    // still active after commit, it is rolled back.
    txn.commit();
    if (txn.isActive()) {
      txn.rollback();
    }
  }

}
