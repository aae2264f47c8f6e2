/*
 * Loads engine settings once, when the class is first initialized. The static block reads an
 * allatia.properties file into PropertiesUtils, loadConf copies each recognized key into a static
 * field, and static getters return those values. A key that is missing or empty leaves the field's
 * declared default in place, so the declared values are the effective settings when no file is
 * found. The settings cover performance sampling, retry counts and persister connection and pool
 * settings read from the persister.memorystore prefix.
 */
package jp.co.allatia.stateengine.performance;

import java.io.File;
import java.io.InputStream;

import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;

/**
 * AllatiaPropertiesクラス。
 * CONFから読み込むデータをロードします
 *
 */
public class AllatiaProperties {

	/** パフォーマンスログ取得可否 */
	public static boolean isPerformanceLogEnabled = false;
	/**
	 * Both default to 1 and are replaced by sampling_n and sampling_m respectively when those keys
	 * are set.
	 */
	private static int n = 1;
	private static int m = 1;
	private static int collectInterval = 1;
	/**
	 * Retry counts default to 0; effectRetryTimes has no initializer and gets 0 as Java's default
	 * for int.
	 */
	private static int eventRetryTimes = 0;
	private static int effectRetryTimes;

	/**
	 * Values read from the persister.memorystore.* keys; each keeps the value shown here unless
	 * its key is non-empty.
	 */
	private static int persister_redis_timeout = 3000;
	private static int persister_redis_maxTotal = 1000;
	private static int persister_redis_maxIdle = 1000;
	private static int persister_redis_minIdle = 1;
	private static int persister_redis_minEvictableIdleTimeMillis = 1800000;
	private static int persister_redis_timeBetweenEvictionRunsMillis = -1;
	private static int persister_redis_numTestsPerEvictionRun = 3;
	private static boolean persister_redis_testOnBorrow = false;
	private static boolean persister_redis_testWhileIdle = false;
	private static boolean persister_redis_blockWhenExhausted = true;
	private static int persister_redis_maxWaitMillis = 3000;

	/**
	 * Default store name; isDataStoreMode stays false unless persister.db is set to exactly
	 * datastore.
	 */
	private static String persister_db = "memorystore";
	/**
	 * Host stays null and port stays 0 when their keys are absent, since neither has a declared
	 * default.
	 */
	private static String persister_redis_host;
	private static int persister_redis_port;
	private static boolean isDataStoreMode ;

	//読込動作
	static {
		// When CONF is set, only that directory's allatia.properties is read, and the classpath
		// copy is never tried, even when that file is missing. The classpath copy is used only
		// when CONF is unset or empty.
		String conf = System.getenv().get("CONF");
		// isNotEmpty treats an unset variable and an empty one alike, so either case falls through
		// to the classpath.
		if (StringUtils.isNotEmpty(conf)) {
			File file = new File(conf + File.separator + "allatia.properties");
			if (file.exists()) {
				PropertiesUtils.load(file.getAbsolutePath());
			}
		}else {
			// The leading slash starts the lookup at the classpath root instead of this class's
			// package. A null stream means there is no such resource, and every default is kept.
			InputStream in = AllatiaProperties.class.getResourceAsStream("/allatia.properties");
			if (in != null) {
				PropertiesUtils.load(in);
			}

		}
		// Runs whether or not any file was loaded.
		loadConf();
	}

	/**
	 * Non-numeric text in an integer key makes Integer.parseInt throw NumberFormatException.
	 * Because this runs inside the static initializer, the class then fails to initialize.
	 */
	private static void loadConf() {
		// Unlike the other keys, this field is assigned even when the key is absent, and only the
		// exact lowercase text true enables it; TRUE or yes give false.
		isPerformanceLogEnabled = StringUtils.equals(PropertiesUtils.getProperty("performanceLogEnabled"),"true");
		//サンプリングn
		String sln = PropertiesUtils.getProperty("sampling_n");
		if(StringUtils.isNotEmpty(sln)) {
			n = Integer.parseInt(sln);
		}
		//サンプリングm
		String slm = PropertiesUtils.getProperty("sampling_m");
		if(StringUtils.isNotEmpty(slm)) {
			m = Integer.parseInt(slm);
		}
		//コレクト間隔
		String interval = PropertiesUtils.getProperty("collectInterval");
		if(StringUtils.isNotEmpty(interval)) {
			collectInterval = Integer.parseInt(interval);
		}

		//EventRetry回数
		String rts = PropertiesUtils.getProperty("eventRetryTimes");
		if(StringUtils.isNotEmpty(rts)) {
			eventRetryTimes = Integer.parseInt(rts) ;
		}
		//EffectRetry回数
		rts = PropertiesUtils.getProperty("effectRetryTimes");
		if(StringUtils.isNotEmpty(rts)) {
			effectRetryTimes = Integer.parseInt(rts) ;
		}

		//Persister
		rts = PropertiesUtils.getProperty("persister.memorystore.host");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_host = rts;
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.port");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_port = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.timeout");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_timeout = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.maxTotal");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_maxTotal = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.maxIdle");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_maxIdle = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.minIdle");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_minIdle = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.minEvictableIdleTimeMillis");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_minEvictableIdleTimeMillis = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.timeBetweenEvictionRunsMillis");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_timeBetweenEvictionRunsMillis = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.numTestsPerEvictionRun");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_numTestsPerEvictionRun = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.testOnBorrow");
		if(StringUtils.isNotEmpty(rts)) {
			// Boolean.valueOf ignores case, so True or TRUE enable the flag, while any other
			// non-empty text disables it.
			persister_redis_testOnBorrow = Boolean.valueOf(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.testWhileIdle");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_testWhileIdle = Boolean.valueOf(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.blockWhenExhausted");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_blockWhenExhausted = Boolean.valueOf(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.maxWaitMillis");
		if(StringUtils.isNotEmpty(rts)) {
			persister_redis_maxWaitMillis = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.db");
		if(StringUtils.isNotEmpty(rts)) {
			persister_db = rts;
			// The comparison is case-sensitive: persister.db=DataStore changes the store name but
			// leaves isDataStoreMode false.
			isDataStoreMode = "datastore".equals(persister_db);
		}
	}

	/**
 	 * パフォーマンスログ可否取得
	 * @return
	 */
	public static boolean isPerformanceLogEnabled() {
		return isPerformanceLogEnabled;
	}

	/**
	 * パフォーマンスログ可否セット
	 * @param isPerformanceLogEnabled true=動作
	 */
	public static void setPerformanceLogEnabled(boolean isPerformanceLogEnabled) {
		// Replaces the loaded value for the whole JVM, because the field is static.
		AllatiaProperties.isPerformanceLogEnabled = isPerformanceLogEnabled;
	}

	/**
	 * Nの取得
	 * @return
	 */
	public static int getN() {
		return n;
	}

	/**
	 * mの取得
	 * @return
	 */
	public static int getM() {
		return m;
	}
	/**
	 * コレクトインターバル
	 * @return
	 */
	public static int getCollectInterval() {
		return collectInterval;
	}
	public static int getRetryTimes() {
		return eventRetryTimes;
	}
	/**
	 * Always returns 0; no property feeds this value.
	 */
	public static int getEffect_rejectedRetryInterval() {
		return 0;
	}
	public static int getEffectRetryTimes() {
		return effectRetryTimes;
	}
	public static String getPersister_redis_host() {
		return persister_redis_host;
	}
	/**
	 * The int field is autoboxed, so this never returns null; an unset port comes back as 0.
	 */
	public static Integer getPersister_redis_port() {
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

}
