/*
 * Holds performance-logging settings in static fields, read once at class initialization from
 * /allatia.properties on the classpath. If the resource is absent, the defaults remain: logging
 * off and zero sampling values and interval.
 */
package jp.co.allatia.stateengine.performance;

import java.io.InputStream;

import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;

public class PerformanceLog {

	public static boolean isPerformanceLogEnabled = false;

	/**
	 * Nothing in this class assigns fromFlg, so isFromDataflow returns true.
	 */
	private static int fromFlg = 1;
	private static int samplingN = 0;
	private static int samplingM = 0;
	private static int collectInterval = 0;
	static {
		InputStream propIs = PerformanceLog.class.getResourceAsStream("/allatia.properties");
		if (propIs != null) {
			PropertiesUtils.load(propIs);
			// Logging is enabled only by the exact string "true". Each numeric key goes through
			// Integer.parseInt, so a non-numeric value makes class initialization fail.
			PerformanceLog.isPerformanceLogEnabled = StringUtils.equals(PropertiesUtils.getProperty("performanceLogEnabled"), "true");
			PerformanceLog.samplingN = Integer.parseInt(PropertiesUtils.getProperty("sampling_n"));
			PerformanceLog.samplingM = Integer.parseInt(PropertiesUtils.getProperty("sampling_m"));
			PerformanceLog.collectInterval = Integer.parseInt(PropertiesUtils.getProperty("collectInterval"));
		}
	}

	public static boolean isPerformanceLogEnabled() {
		return isPerformanceLogEnabled;
	}
	/**
	 * This is the only setting that can be changed after loading.
	 */
	public static void setPerformanceLogEnabled(boolean isPerformanceLogEnabled) {
		PerformanceLog.isPerformanceLogEnabled = isPerformanceLogEnabled;
	}

	public static boolean isFromDataflow(){
		return fromFlg==1;
	}
	public static int getFromFlg() {
		return fromFlg;
	}
	public static int getN(){
		return samplingN;
	}
	public static int getM(){
		return samplingM;
	}
	public static int getCollectInterval(){
		return collectInterval;
	}
}
