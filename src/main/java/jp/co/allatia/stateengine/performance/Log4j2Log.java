/*
 * Turns one log call into an ordered map shaped {key={app, series, proc}, time} and appends it to
 * the calling thread's ThreadLocalLog list. Of the parameters, only event_name, create_time,
 * log_type, io_name and time are used.
 */
package jp.co.allatia.stateengine.performance;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Log4j2Log implements LogService {

	@Override
	public void log(String test_name, String log_class, String event_name, String event_key, String create_time,
			String log_type, String io_name, String io, long io_count, long time, long s_time, long e_time) {
		Map<String,Object> map = Maps.newLinkedHashMap();
		Map<String,Object> subMap = Maps.newLinkedHashMap();

		subMap.put("app", event_name);
		subMap.put("series", create_time);
		// proc holds just log_type when io_name is null or empty; otherwise it holds log_type
		// followed by io_name, so log_type T with io_name N gives [T, N].
		if(StringUtils.isEmpty(io_name)) {
			subMap.put("proc", Lists.newArrayList(log_type));
		}else {
			subMap.put("proc", Lists.newArrayList(log_type,io_name));
		}
		map.put("key", subMap);
		map.put("time", time);
		ThreadLocalLog.getThreadInstance().getLogList().add(map);
	}

	@Override
	public String getSchema() {
		return "core";
	}

}
