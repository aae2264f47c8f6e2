/*
 * Resolves which DSL model the engine should use and caches both the choice and the model.
 * getDslVerion reads the single-entry versionCache, whose loader asks the DslService found through
 * ServiceLoader for all version and start-date pairs. It picks the highest version number already
 * in effect on the calling thread's ThreadLocalTimeTag date and returns start date plus version as
 * one string. That string is the key for getDsl, whose dslCache loader splits it back, fetches the
 * model and rejects it unless its license key decrypts to a non-empty value. The instance is a
 * lazily created singleton, and clear empties only the version cache.
 */
package jp.co.allatia.stateengine.dsl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.AuthenticationException;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.util.DESUtils;
import jp.co.allatia.stateengine.util.LogUtils;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DSLを取得するサービス
 *
 *
 */
public class DslProvider {
    /**
     * ロガー
     */
    private static final Logger log = LogManager.getLogger(DslProvider.class);

    /**
     * Name of the properties file looked up in the CONF directory or at the classpath root; its
     * loadInterval entry sets the refresh interval.
     */
    private static final String loaderDef = "dslLoader.properties";

    /**
     * サービスのインスタンス
     */
    private DslService dslService;
    

    /**
     * Minutes between version refreshes; stays 60 when loadInterval is absent.
     */
    private int interval=60;

    // dslLoader.properties の読み込み（versionCache の生成より先に interval を決める）
    {
        // When the CONF environment variable is set, only that directory is checked, and a missing
        // file there is ignored without falling back to the classpath.
        if(StringUtils.isNotEmpty(System.getenv().get("CONF"))){
            File file = new File(System.getenv().get("CONF")+File.separator+loaderDef);
            if(file.exists()){
                PropertiesUtils.load(System.getenv().get("CONF")+File.separator+loaderDef);
            } 
        } else {
            InputStream in =  getClass().getResourceAsStream("/" + loaderDef);
            if(in != null){
                PropertiesUtils.load(in);
            }
        }

        String defInterval = PropertiesUtils.getProperty("loadInterval");
        if(defInterval!=null){
            // Integer.valueOf throws NumberFormatException on a non-numeric value, which aborts
            // construction of the provider.
            interval = Integer.valueOf(defInterval);
            if(log.isDebugEnabled()){
                log.debug("interval設定値（分）:"+defInterval);
            }
        } else if(log.isWarnEnabled()){
            log.warn("dslLoader.propertiesを見つからなかったです。intervalのデフォールト値60分を利用します。");
        }
    }

    /**
     * コンストラクターを隠す
     */
    private DslProvider() {
        // Each DslService provider found replaces the previous one, so the last one listed wins,
        // and with none found dslService stays null. Both caches load lazily, so this assignment,
        // which runs after the field initializers, is in place before any loader calls dslService.
        for (DslService s : ServiceLoader.load(DslService.class)) {
            dslService = s;
        }
    }

    /**
     * Dslバージョン情報取得メモリキャッシュ。
     * <p>
     * Cacheクラス
     */
    private LoadingCache<String, String> versionCache = CacheBuilder.newBuilder()
            // リフレッシュ間隔設定
            .refreshAfterWrite(interval , TimeUnit.MINUTES)
            
            .removalListener(new RemovalListener<String, String>() {
                @Override
                public void onRemoval(RemovalNotification<String, String> paramRemovalNotification) {
                    if (log.isDebugEnabled()) {
                        log.debug( "該当バージョンが無効になりました。 version:" + paramRemovalNotification.getValue() );
                    }
                }
            })
            // 該当キーのCacheがない場合やリフレッシュ時、DslServiceからデータを取得
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String key) throws Exception {

                    // Reads the date from the calling thread's ThreadLocalTimeTag, so setNow must
                    // have run on this thread before a load or a refresh; the resulting choice is
                    // then shared by all threads until the next refresh.
                    String todayStr = ThreadLocalTimeTag.getThreadInstance().getTodayStr();

                    if (log.isDebugEnabled()) {
                        log.debug( "Dslバージョン情報取得します。現在日付：" + todayStr );
                    }

                    // DslServiceからDslバージョン情報を取得。
                    Map<String, String> verInfoMap = dslService.getDslVersion(todayStr);

                    if (log.isDebugEnabled()) {
                        log.debug( "Dslバージョン情報取得しました。 version:" + verInfoMap );
                    }

                    // Keeps only versions whose start date string is not after today; with
                    // equal-length yyyyMMdd strings, string comparison follows calendar order.
                    List<String> list = Lists.newArrayList();
                    Iterator<Entry<String, String>> verInfoIte = verInfoMap.entrySet().iterator();
                    while (verInfoIte.hasNext()) {
                        Entry<String, String> verInfo = verInfoIte.next();
                        // 本日以前のDslバージョン
                        if (todayStr.compareTo(verInfo.getValue()) >= 0) {
                            // ver #  effectiveStartDate
                            list.add(verInfo.getKey() + "#" + verInfo.getValue());
                        }

                    }

                    String ver=null;
                    String effectiveStartDate =null;

                    // Sorting parses the version part as an int, so versions 2 and 10 order as 2,
                    // 10 and 10 is picked, where string order would pick 2; a non-numeric version
                    // throws NumberFormatException. The pick is the highest version number in
                    // effect, not the latest start date.
                    if (list.size() > 0) {
                        // バージョン番号順にソートして、 最新 list.size() -1
                        list.sort(Comparator.comparingInt(v -> Integer.parseInt(v.split("#")[0])));
                        String[] verInfo = list.get(list.size() - 1).split("#");
                        ver = verInfo[0];
                        effectiveStartDate =verInfo[1];
                    }

                    if (log.isDebugEnabled()) {
                        log.debug( "Dslバージョン。 version:" + ver + " effectiveStartDate:" + effectiveStartDate );
                    }

                    // Start date comes first, then version, for example an eight-character date
                    // followed by 10, which is the key format that dslCache splits at position 8.
                    return effectiveStartDate+ver;
                }
            });


    /**
     * Dslモデル情報Cacheクラス
     */
    private LoadingCache<String, DslModel> dslCache = CacheBuilder.newBuilder()
            .removalListener(new RemovalListener<String, DslModel>() {
                @Override
                public void onRemoval(RemovalNotification<String, DslModel> paramRemovalNotification) {
                    if (log.isDebugEnabled()) {
                        log.debug( "該当バージョンのDSLが無効になりました。 version:" + paramRemovalNotification.getKey() );
                    }
                }
            }).build(new CacheLoader<String, DslModel>() {
                @Override
                public DslModel load(String key) throws Exception {

                    // キーは effectiveStartDate(8桁) + version
                    String effectiveStartDate = key.substring(0, 8);
                    // Everything after the first eight characters is the version, so versions of
                    // any length come back intact.
                    String ver = key.substring(8 , key.length());

                    if (log.isDebugEnabled()) {
                        log.debug( "Dsl取得します。 version:" + ver + " effectiveStartDate:" + effectiveStartDate );
                    }
                    // The start time is taken only when performance logging is on, and
                    // LogUtils.log4Dsl receives it after the fetch.
                    long start = 0L;
                    if (AllatiaProperties.isPerformanceLogEnabled) {
                        start = System.nanoTime();
                    }

                    DslModel model = dslService.getDslModel(ver, effectiveStartDate);
                    if (AllatiaProperties.isPerformanceLogEnabled) {
                        LogUtils.log4Dsl(start);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug( "Dsl取得しました。" );
                    }
                    // ライセンスキー存在チェック、暗号化キーの復号チェック
                    checkLicense(model);

                    // checkLicense throws before this return, so a model that fails the check is
                    // not stored, and the next getDsl for that key tries the load again.
                    return model;
                }
            });

    /**
     * Dsl情報取得
     *
     * @return Dsl情報
     */
    public DslModel getDsl(String dslVer) {
        // Checked exceptions from the loader arrive wrapped in ExecutionException and are rethrown
        // as a DSL_ERROR carrying the requested key. Models stay cached with no expiry, one per
        // key.
        try {
            return dslCache.get(dslVer);
        } catch ( ExecutionException e ) {
            throw new StateEngineException(ErrorKind.DSL_ERROR , "dsl取得失敗 version :" + dslVer , e);
        }
    }

    /**
     * Dslバージョンの取得
     *
     * @return Dslバージョン
     */
    public String getDslVerion() {
        try {

            // A fixed key, so this cache holds at most one entry; once interval minutes have
            // passed since its last write, the next read triggers a reload.
            return versionCache.get("dsl-version");

        } catch ( ExecutionException e ) {

            throw new StateEngineException(ErrorKind.DSL_ERROR, "dsl version 取得失敗 key :dsl-version" , e);
        }
    }

    /**
     * The JVM initializes this holder class, and so builds the one DslProvider, on the first
     * getInstance call.
     */
    private static class SingletonInstance {
        private static final DslProvider INSTANCE = new DslProvider();
    }

    /**
     * インスタンス取得
     *
     * @return インスタンス
     */
    public static DslProvider getInstance() {
        return SingletonInstance.INSTANCE;
    }

    /**
     * ライセンスキー存在チェック、暗号化キーの復号チェック
     *
     * @param model
     *            entity
     */
    private void checkLicense(DslModel model) {
        String licenseKey = model.getLicenseKey();
        // A missing or empty key fails before any decryption is attempted.
        if (StringUtils.isEmpty(licenseKey)) {
            // ライセンスキーの登録がありません。
            throw new AuthenticationException("ライセンスキーレギュラー");
        }

        String license = "";

        // Any exception from decryption becomes an AuthenticationException that keeps the cause.
        try {
            // ライセンスキーの復号化
            license = DESUtils.decrypt(licenseKey);
        } catch ( Exception e ) {
            throw new AuthenticationException("ライセンスキーレギュラー", e);
        }

        // A decryption that succeeds but yields an empty string is also rejected.
        if (StringUtils.isEmpty(license)) {
            // ライセンス認証失敗。
            throw new AuthenticationException("ライセンス認証失敗。");
        }

    }

    /**
     * リフレッシュ : Dslバージョン キャッシュをクリアする
     */
    public void clear() {
        // Only the version choice is dropped, so the next getDslVerion queries the service again;
        // models already in dslCache are kept.
        this.versionCache.invalidateAll();
    }
}
