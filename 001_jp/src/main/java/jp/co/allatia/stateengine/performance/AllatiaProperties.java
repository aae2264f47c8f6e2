/*
 * Loads allatia.properties once, when the class is first initialised, and exposes the resulting
 * settings through static getters. The static initializer hands a file or a classpath stream to
 * PropertiesUtils. loadConf then reads each key back and overwrites a field's initial value only
 * when that key's value is non-empty. The settings cover performance-log switching, sampling
 * counts, retry counts, Redis connection-pool parameters, the persistence store kind and the DSL
 * load interval, and loadConf also pushes the variant cache limit into VariantCache. Only the
 * performance-log flag can be changed after loading.
 */
package jp.co.allatia.stateengine.performance;

import java.io.File;
import java.io.InputStream;

import jp.co.allatia.stateengine.cache.variant.VariantCache;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * 　適用対応のconfファイルに関連を読み取る
 * </PRE>
 */
public class AllatiaProperties {
	/**
	 * Used only by loadConf, for the variant cache warning and debug output.
	 */
	protected static final Logger log = LoggerFactory.getLogger(AllatiaProperties.class);

    /**
     * 業務ログ取得 ON/OFF(デフォルトOFF)
     */
    public static boolean isPerformanceLogEnabled = false;

    /**
     * トランザクション取得件数(N回に対し1回集計ロジックを動かす)
     */
    private static int samplingN = 1;

    /**
     * トランザクションロック期間(件)
     */
    private static int samplingM = 1;

    /**
     * 計測結果を日報に出力する際の間隔(秒)
     */
    private static int collectInterval = 1;

    /**
     * リトライ回数(0：リトライなし、n>=1：n回リトライを実施)
     */
    private static int eventRetryTimes;

    /**
     * リトライ回数(0：リトライなし、n>=1：n回リトライを実施)
     */
    private static int effectRetryTimes;
    
    /**
     * 分散情報が書き込むRedisホスト
     */
    private static String persister_redis_host;
    
    /**
     * 分散情報が書き込むRedisのPort
     */
    private static int persister_redis_port;
    
    /**
     * 分散情報が書き込むRedisヘアゲージのTimeout(msec)
     */
    private static int persister_redis_timeout = 3000;
    
    /**
     * 分散情報が書き込むRedisへの接続はiadleでない接続の最大数
     */
    private static int persister_redis_maxTotal = 1000;
    
    /**
     * 分散情報が書き込むRedisへの接続はiadleな接続の最大数
     */
    private static int persister_redis_maxIdle = 1000;
    
    /**
     * 分散情報が書き込むRedisへの接続の最小iadleな接続数
     */
    private static int persister_redis_minIdle = 1;

    /**
     * 分散情報が書き込むRedisへの接続iadle持続ミリ秒数
     */
    private static int persister_redis_minEvictableIdleTimeMillis = 1800000;
    
    /**
     * 分散情報が書き込むRedisへの接続関連設定(timeBetweenEvictionRunsMillisミリ秒毎にRedisへ確認/初期値:無効）
     */
   private static int persister_redis_timeBetweenEvictionRunsMillis = -1;

   /**
    *  分散情報が書き込むRedisへの接続について、アイドル接続確認時に一度に確認する接続数
    */
   private static int persister_redis_numTestsPerEvictionRun = 3;
   
   /**
    *　分散情報が書き込むRedisへの接続が必要する時、接続プールより借りる際、借用確認をする
    */
   private static boolean persister_redis_testOnBorrow = false;
   
   /**
    *　分散情報が書き込むRedisへの接続について、アイドル中の接続確認をする
    */
   private static boolean persister_redis_testWhileIdle = false;
   
   /**
    *　分散情報が書き込むRedisへの接続が必要する時、接続プールより接続し借りもの時、在有効にとるまで待てる（default=true)
    */
   private static boolean persister_redis_blockWhenExhausted = true;
   
   /**
    *　分散情報が書き込むRedisへの接続が必要する時、接続プールより接続し借りもの時、在有効にとるまで最大返却待ち時間
    */
   private static int persister_redis_maxWaitMillis = 3000;
   
   // 永続化ストア種別(memorystore/datastore)
   private static String persister_db = "memorystore";
   
   /**
    * Derived from persister.db rather than read directly: true only when that key is exactly
    * "datastore", so the default "memorystore" leaves it false.
    */
   private static boolean isDataStoreMode;
   
   /**
    * Kept as the raw string of dsl.loadInterval, with no parsing and no default, unlike the
    * numeric settings.
    */
   private static String dsl_loadInterval;
   
    static {
        // A non-empty CONF variable selects <CONF>/allatia.properties and the classpath is not
        // consulted at all; if that file is missing, nothing is loaded and every field keeps its
        // default.
        String conf = System.getenv().get("CONF");
        // System.getenv().get returns null for an unset variable, and isNotEmpty treats null and
        // "" alike, so both fall through to the classpath branch.
        if (StringUtils.isNotEmpty(conf)) {
            // For example CONF=/opt/app/conf gives /opt/app/conf/allatia.properties on a system
            // whose separator is '/'.
            File file = new File(conf + File.separator + "allatia.properties");
            if (file.exists()) {
            	PropertiesUtils.load(file.getAbsolutePath());
            }
        } else {
            // クラスパスからパラメータ情報を取得する
            InputStream in = AllatiaProperties.class.getResourceAsStream("/allatia.properties");
            // getResourceAsStream returns null when the resource is absent; this check skips
            // loading instead of passing null on.
            if (in != null) {
            	PropertiesUtils.load(in);
            }
        }
        
        // Runs whether or not a source was found, so every field is either assigned here or keeps
        // its initializer. A parse failure inside it propagates out of the static initializer as
        // an ExceptionInInitializerError, and later uses of the class then fail with
        // NoClassDefFoundError.
        loadConf();
    }
    
    /**
     * Every block but the first follows one rule: a missing or empty value keeps the field's
     * initial value, and anything else replaces it. Numeric keys go through Integer.parseInt, so a
     * value such as "10 " or "ten" throws NumberFormatException rather than falling back to the
     * default.
     */
    private static void loadConf() {
        // ログON/OFF情報をロードする
        isPerformanceLogEnabled = StringUtils.equals(PropertiesUtils.getProperty("performanceLogEnabled"), "true");

        // サンプリング件数(N件ごとに計測状況情報を計算する)
        String sln = PropertiesUtils.getProperty("sampling_n");
        if (StringUtils.isNotEmpty(sln)) {
            // For example sampling_n=5 makes getN() return 5, while an empty sampling_n keeps 1.
            samplingN = Integer.parseInt(sln);
        }

        // サンプリング継続時間
        String slm = PropertiesUtils.getProperty("sampling_m");
        if (StringUtils.isNotEmpty(slm)) {
            samplingM = Integer.parseInt(slm);
        }

        // 計測結果を日報に出力する際の間隔
        String interval = PropertiesUtils.getProperty("collectInterval");
        if (StringUtils.isNotEmpty(interval)) {
        	collectInterval = Integer.parseInt(interval);
        }

        // リトライ回数設定
        String rts = PropertiesUtils.getProperty("eventRetryTimes");
        if (StringUtils.isNotEmpty(rts)) {
        	AllatiaProperties.eventRetryTimes = Integer.parseInt(rts);
        }

        // リトライ回数設定
        rts = PropertiesUtils.getProperty("effectRetryTimes");
        if (StringUtils.isNotEmpty(rts)) {
        	AllatiaProperties.effectRetryTimes = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisホスト
        rts = PropertiesUtils.getProperty("persister.memorystore.host");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_host = rts;
        }
        
        // 分散情報が書き込むRedisのPort
        rts = PropertiesUtils.getProperty("persister.memorystore.port");
        if (StringUtils.isNotEmpty(rts)) {
            // Without this key the port stays at the int default 0, and without the previous key
            // the host stays null, since neither field has an initializer.
            AllatiaProperties.persister_redis_port = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisヘアゲージのTimeout(msec)
        rts = PropertiesUtils.getProperty("persister.memorystore.timeout");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_timeout = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisへの接続はiadleでない接続の最大数
        rts = PropertiesUtils.getProperty("persister.memorystore.maxTotal");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_maxTotal = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisへの接続はiadleな接続の最大数
        rts = PropertiesUtils.getProperty("persister.memorystore.maxIdle");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_maxIdle = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisへの接続の最小iadleな接続数
        rts = PropertiesUtils.getProperty("persister.memorystore.minIdle");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_minIdle = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisへの接続iadle持続ミリ秒数
        rts = PropertiesUtils.getProperty("persister.memorystore.minEvictableIdleTimeMillis");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_minEvictableIdleTimeMillis = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisへの接続関連設定(timeBetweenEvictionRunsMillisミリ秒毎にRedisへ確認/初期値:無効）
        rts = PropertiesUtils.getProperty("persister.memorystore.timeBetweenEvictionRunsMillis");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_timeBetweenEvictionRunsMillis = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisへの接続について、アイドル接続確認時に一度に確認する接続数
        rts = PropertiesUtils.getProperty("persister.memorystore.numTestsPerEvictionRun");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_numTestsPerEvictionRun = Integer.parseInt(rts);
        }
        
        // 分散情報が書き込むRedisへの接続が必要する時、接続プールより借りる際、借用確認をする
        rts = PropertiesUtils.getProperty("persister.memorystore.testOnBorrow");
        if (StringUtils.isNotEmpty(rts)) {
            // Boolean.valueOf yields true only for "true" ignoring case, so "TRUE" gives true but
            // "yes" or "1" gives false.
            AllatiaProperties.persister_redis_testOnBorrow = Boolean.valueOf(rts);
        }
        
        rts = PropertiesUtils.getProperty("persister.memorystore.testWhileIdle");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_testWhileIdle = Boolean.valueOf(rts);
        }
        
        rts = PropertiesUtils.getProperty("persister.memorystore.blockWhenExhausted");
        if (StringUtils.isNotEmpty(rts)) {
            // Any non-empty value other than a case-insensitive "true" switches this off, since
            // the initial value is true.
            AllatiaProperties.persister_redis_blockWhenExhausted = Boolean.valueOf(rts);
        }
        
        rts = PropertiesUtils.getProperty("persister.memorystore.maxWaitMillis");
        if (StringUtils.isNotEmpty(rts)) {
            AllatiaProperties.persister_redis_maxWaitMillis = Integer.parseInt(rts);
        }
        
        rts = PropertiesUtils.getProperty("persister.db");
        if (StringUtils.isNotEmpty(rts)) {
        	AllatiaProperties.persister_db = rts;
        	// isDataStoreMode is recomputed only when persister.db is set: "datastore" gives true,
        	// while "DataStore" or "memorystore" give false. An absent key keeps persister_db at
        	// "memorystore" with the flag false.
        	AllatiaProperties.isDataStoreMode = "datastore".equals(persister_db);
        }
        
        String maxCacheRecords = PropertiesUtils.getProperty("variant.maxCacheRecords");
        // The warning and the VariantCache call are separate checks on the same value; when it is
        // empty, setMaxRecords is not called at all.
        if (StringUtils.isEmpty(maxCacheRecords)) {
            log.warn("maxCacheRecordsが未設定です。デフォールト値0を利用します。");
        }

        if (StringUtils.isNotEmpty(maxCacheRecords)) {
            // This is the only setting applied to another class rather than stored here, so the
            // cache limit is set as a side effect of first touching AllatiaProperties.
            VariantCache.setMaxRecords(Integer.parseInt(maxCacheRecords));
        }

        if (log.isDebugEnabled()) {
            // Logs the raw value, which prints as null when the key is absent.
            log.debug("variantキャッシュMax件数設定：「" + maxCacheRecords + "」");
        }
        
        dsl_loadInterval = PropertiesUtils.getProperty("dsl.loadInterval");
    }
    /**
     * 業務ログ取得 ON/OFFを取得(デフォルトOFF)
     *
     * @return 業務ログON/OFF
     */
    public static boolean isPerformanceLogEnabled() {
        return isPerformanceLogEnabled;
    }

    /**
     * 業務ログ取得 ON/OFFを設定
     *
     * @param isPerformanceLogEnabled 業務ログON/OFF
     */
    public static void setPerformanceLogEnabled(boolean isPerformanceLogEnabled) {
        // Changes the process-wide flag for every caller, overriding whatever
        // performanceLogEnabled loaded.
        AllatiaProperties.isPerformanceLogEnabled = isPerformanceLogEnabled;
    }
    
    public static int getN() {
        return samplingN;
    }

    public static int getM() {
        return samplingM;
    }

    public static int getCollectInterval() {
        return collectInterval;
    }

    public static int getRetryTimes() {
        // Returns the value loaded from eventRetryTimes, which is 0 when that key is unset because
        // the field has no initializer.
        return eventRetryTimes;
    }

    /**
     * リトライ間隔を取得(ミリ秒)
     *
     * @return リトライ間隔
     */
    public static int getEffect_rejectedRetryInterval() {
        // Not backed by any property: the interval is a fixed 0 ms regardless of the loaded
        // configuration.
        return 0;
    }

    /**
     * リトライ回数を取得
     *
     * @return リトライ回数
     */
    public static int getEffectRetryTimes() {
        return effectRetryTimes;
    }

	public static String getPersister_redis_host() {
		return persister_redis_host;
	}

	public static Integer getPersister_redis_port() {
		// The int field is autoboxed, so the Integer getters never return null; an unset port
		// yields 0.
		return persister_redis_port;
	}

	public static Integer getPersister_redis_timeout() {
		return persister_redis_timeout;
	}

	public static Integer getPersister_redis_maxTotal() {
		return persister_redis_maxTotal;
	}

	public static Integer getPersister_redis_maxIdle() {
		return persister_redis_maxIdle;
	}

	public static Integer getPersister_redis_minIdle() {
		return persister_redis_minIdle;
	}

	public static Integer getPersister_redis_minEvictableIdleTimeMillis() {
		return persister_redis_minEvictableIdleTimeMillis;
	}

	public static Integer getPersister_redis_timeBetweenEvictionRunsMillis() {
		return persister_redis_timeBetweenEvictionRunsMillis;
	}

	public static Integer getPersister_redis_numTestsPerEvictionRun() {
		return persister_redis_numTestsPerEvictionRun;
	}

	public static boolean isPersister_redis_blockWhenExhausted() {
		return persister_redis_blockWhenExhausted;
	}

	public static boolean isPersister_redis_testOnBorrow() {
		return persister_redis_testOnBorrow;
	}

	public static boolean isPersister_redis_testWhileIdle() {
		return persister_redis_testWhileIdle;
	}

	public static int getPersister_redis_maxWaitMillis() {
		return persister_redis_maxWaitMillis;
	}
	
	public static String getPersister_db() {
		return persister_db;
	}
	
	public static boolean isDataStoreMode() {
		return isDataStoreMode;
	}

	public static String getDsl_loadInterval() {
		return dsl_loadInterval;
	}
	
    
}
