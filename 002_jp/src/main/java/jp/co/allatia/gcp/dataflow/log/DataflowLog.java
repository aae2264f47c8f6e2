/*
 * Sends performance records to Google Cloud Logging as JSON entries, with log name "engine-log"
 * and a "global" monitored resource. Two static helpers parse a JSON list of events and use only
 * the first one. They compute an elapsed time that leaves out their own parsing and hand the
 * results to LogUtils. getSchema reports the name "dataflow".
 */
package jp.co.allatia.gcp.dataflow.log;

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

		// The linked map keeps the fields in insertion order inside the JSON payload.
		Map<String, Object> map = Maps.newLinkedHashMap();

		map.put("test_name", test_name);
		map.put("log_class",log_class);
		map.put("event_name", event_name);
		map.put("event_key", event_key);
		map.put("create_time", create_time);
		map.put("log_type", log_type);
		map.put("io_name", io_name);
		map.put("io", io);
		map.put("io_count", io_count);
		map.put("time", time);
		map.put("s_time", s_time);
		map.put("e_time", e_time);

		LoggingOptions options = LoggingOptions.getDefaultInstance();
		// Each call opens a new client from the default options, and try-with-resources closes it
		// again.
		try (Logging logging = options.getService()) {

			LogEntry entry = LogEntry.newBuilder(Payload.JsonPayload.of(map)).setSeverity(Severity.INFO).setLogName("engine-log").setResource(MonitoredResource
	                      .newBuilder("global")
	                      .build())
	              .build();

	      // Writes the log entry asynchronously
	      logging.write(Collections.singleton(entry));
	      // Flushing pushes the pending write out before the client is closed.
	      logging.flush();
		} catch (Exception e) {
			// Any failure, including failure to create the client, reaches the caller unchecked.
			throw new RuntimeException(e);
		}

	}

	public static void log4Dataflow4Start(long start, String step, String eventStr) {
		long start1 = System.nanoTime();
		List<Event> ret = JacksonUtils.readStringAsObject(eventStr, List.class, Event.class);
		// An empty event list throws IndexOutOfBoundsException here. A null create time becomes
		// "".
		String event_name = ret.get(0).getFullEventName();
		String create_time = ret.get(0).getCreateTime() == null ? "" : LocalDateUtils.getLocalDateTimeAsString(ret.get(0).getCreateTime(),"yyyy/MM/dd HH:mm:ss");
		String eventKey = JacksonUtils.writeValueAsString(ret.get(0).getProperty());
		
		// 処理時間
		long end1 = System.nanoTime();
		// This reduces to start1 - start, the time before parsing began. For example, start=1000,
		// start1=1500 and end1=1800 give 800 - 300 = 500.
		long time = end1 - start - (end1 - start1);
		LogUtils.log_noIo(event_name, create_time, step, time);
		
		// 総合時間
		LogUtils.log_event(event_name, eventKey, create_time, "total", start, 0L);
	}

	/**
	 * Unlike the start variant, this passes 0L and its own entry time to the total-time record,
	 * not start and 0L.
	 */
	public static void log4Dataflow4End(long start, String step, String eventStr) {
		long start1 = System.nanoTime();
		List<Event> ret = JacksonUtils.readStringAsObject(eventStr, List.class, Event.class);
		String event_name = ret.get(0).getFullEventName();
		String create_time = ret.get(0).getCreateTime() == null ? "" : LocalDateUtils.getLocalDateTimeAsString(ret.get(0).getCreateTime(),"yyyy/MM/dd HH:mm:ss");
		String eventKey = JacksonUtils.writeValueAsString(ret.get(0).getProperty());
		
		// 処理時間
		long end1 = System.nanoTime();
		long time = end1 - start - (end1 - start1);
		LogUtils.log_noIo(event_name, create_time, step, time);
		
		// 総合時間
		LogUtils.log_event(event_name, eventKey, create_time, "total", 0L, start1);
	}

	@Override
	public String getSchema() {
		// This schema name identifies the service.
		return "dataflow";
	}


}
