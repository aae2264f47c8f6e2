/*
 * Sends performance and event log records to a LogService found through ServiceLoader. The wrapper
 * methods fill the fixed columns of a record, marking it as performance-log or event-log and as
 * input, output or no IO. The log4 helpers compute elapsed time from a System.nanoTime start value
 * and read the event name and creation time from the thread-local log context.
 */
package jp.co.allatia.stateengine.util;

import java.util.ServiceLoader;

import jp.co.allatia.stateengine.performance.LogService;
import jp.co.allatia.stateengine.performance.ThreadLocalLog;

public class LogUtils {

	private static ServiceLoader<LogService> service = ServiceLoader.load(LogService.class);

	private static LogService logService;

	// "dataflow"スキーマのサービスを優先し、無ければ最後に見つかったサービスを使う
	static {
		// If no provider is found on the class path, logService stays null and every log call
		// throws NullPointerException.
		for (LogService service : service) {
			if ("dataflow".equals(service.getSchema())) {
				logService = service;
				break;
			}
			logService = service;
		}
	}

	private LogUtils() {

	}

	public static void log_noIo(String event_name, String create_time, String log_type, long time,
			boolean dataflowFlg) {
		// Records without IO use an io_count of 0 and an empty IO name and direction. The IO
		// variants use a count of 1. Event records carry start and end times instead of a
		// duration.
		log("", "performance-log", event_name, "", create_time, log_type, "", "", 0, time, 0, 0, dataflowFlg);
	}

	public static void log_event(String event_name, String event_key, String create_time, String log_type, long s_time,
			long e_time) {
		log("", "event-log", event_name, event_key, create_time, log_type, "", "", 0, 0, s_time, e_time, true);
	}

	public static void log_io_input(String event_name, String create_time, String log_type, String io_name, long time,
			boolean dataflowFlg) {
		log("", "performance-log", event_name, "", create_time, log_type, io_name, "input", 1, time, 0, 0, dataflowFlg);
	}

	public static void log_io_output(String event_name, String create_time, String log_type, String io_name, long time,
			boolean dataflowFlg) {
		log("", "performance-log", event_name, "", create_time, log_type, io_name, "output", 1, time, 0, 0,
				dataflowFlg);
	}

	public static void log(String test_name, String log_class, String event_name, String event_key, String create_time,
			String log_type, String io_name, String io, long io_count, long time, long s_time, long e_time,
			boolean dataflowFlg) {
		 logService.log(test_name, log_class, event_name, event_key,
		 create_time, log_type, io_name, io, io_count, time, s_time, e_time);
	}

	// DSL取得時間を出力する
	public static void log4Dsl(long start) {
		// start must come from System.nanoTime, and the duration is in nanoseconds. The event name
		// and creation time are read from this thread's log context, so that context should be
		// filled first. DSL retrieval is logged as an input with type kvs and IO name in.
		long end = System.nanoTime();
		String event_name = ThreadLocalLog.getThreadInstance().getEventName();
		String create_time = ThreadLocalLog.getThreadInstance().getCreateTime();
		long time = end - start;
		LogUtils.log_io_input(event_name, create_time, "kvs", "in", time, false);
	}

	// 入力IO時間を出力する
	public static void log4IoInput(long start, String logType, String io_name) {
		long end = System.nanoTime();
		String event_name = ThreadLocalLog.getThreadInstance().getEventName();
		String create_time = ThreadLocalLog.getThreadInstance().getCreateTime();
		long time = end - start;
		LogUtils.log_io_input(event_name, create_time, logType, io_name, time, false);
	}

	// 出力IO時間を出力する
	public static void log4IoOutPut(long start, String logType, String io_name) {
		long end = System.nanoTime();
		String event_name = ThreadLocalLog.getThreadInstance().getEventName();
		String create_time = ThreadLocalLog.getThreadInstance().getCreateTime();
		long time = end - start;
		LogUtils.log_io_output(event_name, create_time, logType, io_name, time, false);
	}

	// 外部IOがないログを出力する
	public static void log4NoIo(long start, String name) {
		long end = System.nanoTime();
		String event_name = ThreadLocalLog.getThreadInstance().getEventName();
		String create_time = ThreadLocalLog.getThreadInstance().getCreateTime();
		long time = end - start;
		LogUtils.log_noIo(event_name, create_time, name, time, false);
	}

	// 出力IO時間を、指定したイベント名と作成時刻で出力する
	public static void log4IoOutPut(long start, String logType, String io_name, String event_name, String create_time) {
		// Takes the event name and creation time from the caller rather than from the thread-local
		// context.
		long end = System.nanoTime();
		long time = end - start;
		LogUtils.log_io_output(event_name, create_time, logType, io_name, time, false);
	}

}
