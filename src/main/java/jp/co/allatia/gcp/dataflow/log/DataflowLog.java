/*
 * Writes performance records to Cloud Logging and offers static start and end helpers for the
 * Dataflow steps. log puts twelve fields into an ordered JSON payload. It opens a Logging client
 * per call, aimed at an emulator when LOGGING_EMULATOR_HOST is set and at the default service
 * otherwise. It then writes one INFO entry named "engine-log" on the global resource, flushes and
 * closes. The helpers parse the event string, take name, creation time and properties from its
 * first event, subtract their own parsing time, and hand the result to LogUtils.
 */
package jp.co.allatia.gcp.dataflow.log;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.MonitoredResource;
import com.google.cloud.logging.LogEntry;
import com.google.cloud.logging.Logging;
import com.google.cloud.logging.LoggingOptions;
import com.google.cloud.logging.Payload;
import com.google.cloud.logging.Severity;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.performance.LogService;
import jp.co.allatia.stateengine.util.JacksonUtils;
import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.LogUtils;

public class DataflowLog implements LogService {

	@Override
	public void log(String test_name, String log_class, String event_name, String event_key, String create_time,
			String log_type, String io_name, String io, long io_count, long time, long s_time, long e_time) {

		// A linked map keeps insertion order, so the JSON payload lists fields in this order.
		Map<String, Object> map = Maps.newLinkedHashMap();
		map.put("test_name",test_name);
		map.put("log_class",log_class);
		map.put("event_name",event_name);
		map.put("event_key",event_key);
		map.put("create_time",create_time);
		map.put("log_type",log_type);
		map.put("io_name",io_name);
		map.put("io",io);
		map.put("io_count",io_count);
		map.put("time",time);
		map.put("s_time",s_time);
		map.put("e_time",e_time);

		// LOGGING_EMULATOR_HOST (host:port) points the client at a local stand-in over TLS with an empty token
		// (the client's NoCredentials path closes its own channel), the project from GOOGLE_CLOUD_PROJECT,
		// and no look-up of the platform's metadata
		String emulatorHost = System.getenv("LOGGING_EMULATOR_HOST");
		LoggingOptions options = emulatorHost == null ? LoggingOptions.getDefaultInstance()
				: LoggingOptions.newBuilder().setHost(emulatorHost)
						.setCredentials(GoogleCredentials.create(new AccessToken("", null)))
						.setAutoPopulateMetadata(false).build();

        // try-with-resources closes the client after each write, so every call pays for client
        // setup; any failure, including in close, is rethrown unchecked.
        try (Logging logging = options.getService()) {
			LogEntry entry =
					LogEntry.newBuilder(Payload.JsonPayload.of(map))
							.setSeverity(Severity.INFO)
							.setLogName("engine-log")
							.setResource(MonitoredResource.newBuilder("global").build())
							.build();

			logging.write(Collections.singleton(entry));

			logging.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 開始部分のログ積み込み
	 */
	public static void log4Dataflow4Start(long start,String step,String eventStr){
		//ログ処理自体にかかった時間を除外するための計測開始
		long start1=System.nanoTime();
		// eventStr must be a JSON array of Event with at least one element; ret.get(0) throws on
		// an empty list.
		List<Event> ret=(List<Event>)JacksonUtils.readStringAsObject(eventStr, List.class,Event.class);
		String event_name=ret.get(0).getFullEventName();
		String create_time=ret.get(0).getCreateTime() == null ? ""
				: LocalDateUtils.getLocalDateTimeAsString(ret.get(0).getCreateTime(), "yyyy/MM/dd HH:mm:ss");
		String eventKey= JacksonUtils.writeValueAsString(ret.get(0).getProperty());
		long end1=System.nanoTime();
		// The result equals start1 minus start, the time up to entering this helper. Example:
		// start 100, start1 400, end1 900 gives (900-100)-(900-400) = 300.
		long time=(end1-start)-(end1-start1);
		LogUtils.log_noIo(event_name, create_time, step, time, true);
		// The start helper passes start and 0 as the last two arguments; the end helper passes 0
		// and start1 instead.
		LogUtils.log_event(event_name, eventKey, create_time, "total", start, 0L);
	}
	/**
	 * サービス処理終りのログ積み込み
	 */
	public static void log4Dataflow4End(long start,String step,String eventStr){
		//ログ処理自体にかかった時間を除外するための計測開始
		long start1=System.nanoTime();
		List<Event> ret=(List<Event>)JacksonUtils.readStringAsObject(eventStr, List.class,Event.class);
		String event_name=ret.get(0).getFullEventName();
		String create_time=ret.get(0).getCreateTime() == null ? ""
				: LocalDateUtils.getLocalDateTimeAsString(ret.get(0).getCreateTime(), "yyyy/MM/dd HH:mm:ss");
		String eventKey= JacksonUtils.writeValueAsString(ret.get(0).getProperty());
		long end1=System.nanoTime();
		// Same arithmetic as the start helper: only the time from start until this helper was
		// entered.
		long time=(end1-start)-(end1-start1);
		LogUtils.log_noIo(event_name, create_time, step, time, true);
		LogUtils.log_event(event_name, eventKey, create_time, "total", 0L, start1);
	}

	@Override
	public String getSchema() {
		// Identifies this LogService implementation by the name "dataflow".
		return "dataflow";
	}
}
