/*
 * Holds process-wide static switches: whether performance logging runs (on by default), and
 * whether code runs under Dataflow, meaning fromFlg equals 1.
 */
package jp.co.allatia.stateengine.performance;

public class PerformanceLog {

	public static boolean isPersormanceLogEnabled = true;
	public static int fromFlg=0;

	public static boolean isPersormanceLogEnabled() {
		return isPersormanceLogEnabled;
	}

	public static void setPersormanceLogEnabled(boolean isPersormanceLogEnabled) {
		PerformanceLog.isPersormanceLogEnabled = isPersormanceLogEnabled;
	}

	public static boolean isFromDataflow(){
		return fromFlg==1;
	}
}
