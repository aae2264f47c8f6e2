/*
 * Holds process-wide settings in static fields that are filled once, when the class is first
 * initialized. The static block picks one properties source, either a CONF directory or the
 * classpath, and hands it to PropertiesUtils. loadConf then copies each known key over its
 * built-in default, and keys that are absent or empty keep that default. Callers read values
 * through static getters, and only the performance-log flag can be changed afterwards.
 */
package jp.co.allatia.stateengine.performance;

import java.io.File;
import java.io.InputStream;

import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;

public class AllatiaProperties {
	
	/**
	 * Public and mutable, so it can be changed directly as well as through
	 * setPerformanceLogEnabled; both paths overwrite the value loaded from the file.
	 */
	public static boolean isPerformanceLogEnabled = false;
	
	/**
	 * Read from sampling_n and sampling_m and exposed as getN and getM.
	 */
	private static int samplingN = 1;
	private static int samplingM = 1;
	
	private static int collectInterval = 1;
	
	private static int eventRetryTimes = 0;
	private static int effectRetryTimes = 0;

	/**
	 * No default, so it stays null when persister.memorystore.host is absent.
	 */
	private static String persister_redis_host;
	/**
	 * No default either, so an absent port leaves 0, which getPersister_redis_port returns as
	 * Integer 0.
	 */
	private static int persister_redis_port;
	// 3*1000
	private static int persister_redis_timeout = 3*1000;
	// 1000
	private static int persister_redis_maxTotal = 1000;
	// 1000
	private static int persister_redis_maxIdle = 1000;
	// 1
	private static int persister_redis_minIdle = 1;
	// 1800000
	private static int persister_redis_minEvictableIdleTimeMillis = 1800000;
	// -1
	private static int persister_redis_timeBetweenEvictionRunsMillis = -1;
	// 3
	private static int persister_redis_numTestsPerEvictionRun = 3;
	// false
	private static boolean persister_redis_testOnBorrow = false;
	// false
	private static boolean persister_redis_testWhileIdle = false;
	// true 
	private static boolean persister_redis_blockWhenExhausted = true;
	// 3*1000
	private static int persister_redis_maxWaitMillis = 3*1000;
	
	
	// persister.db => memorystore or datastore
	private static String persister_db = "memorystore";

	
	static {
		// check CONF environment variable.
		String conf = (String)System.getenv().get("CONF");
		// When CONF is set, only that directory's allatia.properties is read, and the classpath
		// copy is never consulted, even if the file there is missing.
		if (StringUtils.isNotEmpty(conf)) {
			// The path is CONF plus the platform separator and the file name, e.g. CONF=/etc/app
			// gives /etc/app/allatia.properties on Unix.
			File file =  new File(conf + File.separator + "allatia.properties");
			// A missing file is skipped without error, leaving every field at its default.
			if (file.exists()) {
				PropertiesUtils.load(file.getAbsolutePath());
			}	
		} else {
			// The leading slash resolves from the classpath root; null means there is no such
			// resource, and the defaults stand.
			InputStream in = AllatiaProperties.class.getResourceAsStream("/allatia.properties");
			if (in != null) {
				PropertiesUtils.load(in);
			}
		}
		
		// Must run after loading so that getProperty sees the file's keys; it also runs when
		// nothing was loaded.
		loadConf();
	}
	
	/**
	 * Each key follows the same pattern: read it, then overwrite the field only if the text is
	 * non-empty. Integer.parseInt throws NumberFormatException on text such as "3s", and because
	 * this runs inside the static initializer, that surfaces as ExceptionInInitializerError and
	 * the class cannot be used.
	 */
	private static void loadConf() {
		// The match is case-sensitive, so only the exact text "true" enables logging; "TRUE" or
		// "yes" leave it false.
		isPerformanceLogEnabled = StringUtils.equals(PropertiesUtils.getProperty("performanceLogEnabled"),"true");
		
		
		String sln = PropertiesUtils.getProperty("sampling_n");
		if (StringUtils.isNotEmpty(sln)) {
			samplingN = Integer.parseInt(sln);
		}
		String slm = PropertiesUtils.getProperty("sampling_m");
		if (StringUtils.isNotEmpty(slm)) {
			samplingM = Integer.parseInt(slm);
		}
		
		String interval = PropertiesUtils.getProperty("collectInterval");
		if (StringUtils.isNotEmpty(interval)) {
			collectInterval = Integer.parseInt(interval);
		}
		
		// rts is reused for every later key, and each read replaces the previous value.
		String rts = PropertiesUtils.getProperty("eventRetryTimes");
		if (StringUtils.isNotEmpty(rts)) {
			eventRetryTimes = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("effectRetryTimes");
		if (StringUtils.isNotEmpty(rts)) {
			effectRetryTimes = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.host");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_host = rts;
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.port");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_port = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.timeout");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_timeout = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.maxTotal");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_maxTotal = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.maxIdle");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_maxIdle = Integer.parseInt(rts);
		}
		
		rts = PropertiesUtils.getProperty("persister.memorystore.minIdle");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_minIdle = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.minEvictableIdleTimeMillis");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_minEvictableIdleTimeMillis = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.timeBetweenEvictionRunsMillis");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_timeBetweenEvictionRunsMillis = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.numTestsPerEvictionRun");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_numTestsPerEvictionRun = Integer.parseInt(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.testOnBorrow");
		if (StringUtils.isNotEmpty(rts)) {
			// Boolean.valueOf ignores case, so "TRUE" gives true here, unlike
			// performanceLogEnabled; any other text, such as "1", gives false.
			persister_redis_testOnBorrow = Boolean.valueOf(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.testWhileIdle");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_testWhileIdle = Boolean.valueOf(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.blockWhenExhausted");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_blockWhenExhausted = Boolean.valueOf(rts);
		}
		rts = PropertiesUtils.getProperty("persister.memorystore.maxWaitMillis");
		if (StringUtils.isNotEmpty(rts)) {
			persister_redis_maxWaitMillis = Integer.parseInt(rts);
		}
		// Any non-empty text is kept as is; ServiceLoader only acts on "datastore", so any other
		// value means no persister is created there.
		rts = PropertiesUtils.getProperty("persister.db");
		if (StringUtils.isNotEmpty(rts)) {
			persister_db = rts;
		}
		
		
	}
	public static boolean isPerformanceLogEnabled() {
		return isPerformanceLogEnabled;
	}

	/**
	 * Changes the flag for the whole process, since the field is static.
	 */
	public static void setPerformanceLogEnabled(boolean isPerformanceLogEnabled) {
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
	/**
	 * Returns eventRetryTimes.
	 */
	public static int getRetryTimes() {
		return eventRetryTimes;
	}
	/**
	 * Not backed by any property and always returns 0.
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
	 * The int field is autoboxed, so the result is never null.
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
	public static Integer getPersister_redis_minIdle(){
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
	public static String getPersister_db(){
		return persister_db;
	}
}
