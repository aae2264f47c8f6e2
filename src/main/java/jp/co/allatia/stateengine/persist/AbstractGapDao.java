/*
 * Base for Cloud Datastore persistence classes. The constructor loads the subclass's store
 * definition properties, reads kind, namespace, project ID and retry count, and builds a Datastore
 * client and a key factory from them. Callers must call beginTransaction before endTransaction,
 * which commits with up to retryTimes retries and rolls back an active transaction when it gives
 * up. A Kryo instance gets serializers for synchronized and unmodifiable collections, and
 * toJasonStr converts objects to JSON with a plain-string fallback.
 */
package jp.co.allatia.stateengine.persist;

import com.esotericsoftware.kryo.Kryo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.Transaction;

import de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jp.co.allatia.stateengine.util.PropertiesHolder;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>GCPのKVS用の抽象クラス</p>
 * 
 * <p>リトライを実装しています。</p>
 * 
 *
 */
public abstract class AbstractGapDao implements Persistence {
  
  /**
   * <p>ロガー</p>
   */
  private static final Logger log = LogManager.getLogger(AbstractGapDao.class);
  
  /**
   * <p>KVSのサービス。</p>
   */
  protected Datastore datastore;
  
  /**
   * <p>鍵ファタリー。</p>
   * <p>GCPじゃなければ、不要。</p>
   */
  protected KeyFactory keyFactory;
  
  /**
   * <p>カインド</p>
   */
  protected String kind;
  
  /**
   * <p>ネームスペース</p>
   */
  protected String namespace;
  
  /**
   * <p>プロジェクトID</p>
   */
  protected String projectId;
  
  /**
   * <p>リトライ回数</p>
   */
  protected int retryTimes;
  
  /**
   * <p>クライオ</p>
   */
  protected Kryo kryo = new Kryo();
  
  /**
   * <p>KVSに操作のトランザクション</p>
   * <p>GCPじゃなければ、不要。</p>
   */
  protected Transaction txn;

  /**
   * <p>コンストラクタ。</p>
   */
  public AbstractGapDao() {

    // 設定ファイルの読み込み
    if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
      // With CONF set, the store definition file is read from that directory; otherwise it is
      // looked up at the classpath root, and a missing resource loads nothing.
      PropertiesUtils.load(System.getenv().get("CONF") + File.separator + getStoreDef());
    } else {
      InputStream in = getClass().getResourceAsStream("/" + getStoreDef());
      if (in != null) {
        PropertiesUtils.load(in);
      }
    }
    
    // getStoreDef is called during construction, before subclass field initialisers run, so
    // implementations must not depend on instance state.
    loadConf();
    
    // データストアのサービスを取得する
    datastore = DatastoreOptions.getDefaultInstance().getService();
    
    // 鍵ファタリーを作る。
    keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(namespace).setProjectId(projectId);
    
    // 使えないのデフォルトコンストラクタを作るためシリアライズを設定
    SynchronizedCollectionsSerializer.registerSerializers(kryo); 
    UnmodifiableCollectionsSerializer.registerSerializers(kryo);
  }
  
  /**
   * <p>設定読み込む</p>
   */
  private void loadConf() {
    // Values that PropertiesHolder's thread instance holds under this store definition name take
    // precedence over those loaded through PropertiesUtils.
    if (PropertiesHolder.getThreadInstance().getPropertyFileMap().containsKey(getStoreDef())) {
      kind = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("kind");
      namespace = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("namespace");
      projectId = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("projectId");
      // A missing or non-numeric retryTimes makes Integer.valueOf throw NumberFormatException, and
      // construction fails.
      retryTimes = Integer.valueOf(PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("retryTimes")); 
    } else {
      kind = PropertiesUtils.getProperty("kind");
      namespace = PropertiesUtils.getProperty("namespace");
      projectId = PropertiesUtils.getProperty("projectId");
      retryTimes = Integer.valueOf(PropertiesUtils.getProperty("retryTimes"));
    }
  }
  
  /**
   * <p>ストア定義ファイル名</p>
   * @return ストア定義ファイル名
   */
  protected abstract String getStoreDef();

  /**
   * <p>トランザクション開始</p>
   * 
   */
  @Override
  public void beginTransaction() {
    
    // トランザクション開始
    txn = datastore.newTransaction();
  }
  

  /**
   * <p>トランザクション終了</p>
   */
  @Override
  public void endTransaction() {
    // For example, with retryTimes 2 commit is tried up to three times, and the third
    // DatastoreException is rethrown.
    int retries = retryTimes;
    // KVSに登録のリトライ
    while (true) {
      boolean retry = false;
      try {
        txn.commit();
        break;
      } catch (DatastoreException e) {
        // Rethrowing with retry still false lets the finally block roll back the active
        // transaction; other exception types also end here with a rollback.
        if (retries == 0) {
          throw e;
        }
        if (log.isDebugEnabled()) {
          log.debug("persister commit retryします。「" + retries + "」回目");
        }
        retries--;
        retry = true;
      } finally {
        // 未commitは、Rollback
        if (!retry && txn.isActive()) {
          // The transaction is rolled back only when no further commit attempt follows.
          txn.rollback();
        }
      }
    }
    
  }

  
  public int getRetryTimes() {
    return retryTimes;
  }
  
  /**
   * <p>jsonStr文字列作る</p>
   * @param object object
   * @return json文字列
   */
  public String toJasonStr(Object object) {
    // A new mapper is built on every call, and the JavaTimeModule setting makes java.time values
    // serialize as ISO-8601 strings rather than numbers.
    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
    mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    try {
      return mapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      if (log.isErrorEnabled()) {
        log.error("json文字列変換失敗", e);
      }
      // jsonに変換失敗する場合、そのまま文字列ビルドする。
      return ObjectUtils.toString(object);
    }
  }
}
