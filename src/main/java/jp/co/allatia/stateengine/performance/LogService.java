/*
 * Contract for performance log writers: one log method taking event, IO and timing fields, plus a
 * schema name.
 */
package jp.co.allatia.stateengine.performance;

public interface LogService {

	public void log(String test_name, String log_class,String event_name
			, String event_key, String create_time, String log_type, String io_name, String io, long io_count, long time, long s_time, long e_time);

	public String getSchema();
}
