/*
 * Keeps one instance per thread, created lazily by getThreadInstance, holding sampling counters,
 * the events being processed and the log records collected on that thread. Each thread sees only
 * its own instance, so code on different threads never shares these lists or counters.
 */
package jp.co.allatia.stateengine.performance;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.util.LocalDateUtils;

import org.apache.commons.collections.CollectionUtils;

public class ThreadLocalLog {

	/** スレッドローカルオブジェクト */
	private static ThreadLocal<ThreadLocalLog> t = new ThreadLocal<ThreadLocalLog>();

	/**
	 * コンストラクタ
	 */
	private ThreadLocalLog() {

	}
	/**
	 * スレッド用インスタンス取得
	 */
	public static ThreadLocalLog getThreadInstance() {
		// Nothing here calls remove, so the instance stays bound to its thread, and later calls on
		// the same thread see the same counters and log list.
		ThreadLocalLog threadLocalLog = t.get();
		if (null == threadLocalLog) {
			threadLocalLog = new ThreadLocalLog();
			t.set(threadLocalLog);
		}
		return threadLocalLog;
	}

	/** mのカウント */
	private int m_count = 0;

	/** nのカウント */
	private int n_count = 0;

	/**
	 * m_countのgetメソッド
	 */
	public int getM_count() {
		return m_count;
	}

	/**
	 * n_countのgetメソッド
	 */
	public int getN_count() {
		return n_count;
	}

	/**
	 * m_countのsetメソッド
	 */
	public void setM_count(int m_count) {
		this.m_count = m_count;
	}

	/**
	 * n_countのsetメソッド
	 */
	public void setN_count(int n_count) {
		this.n_count = n_count;
	}

	private List<Event> events;
	public List<Event> getEvents() {
		return events;
	}
	public void setEvents(List<Event> events) {
		this.events = events;
	}
	/**
	 * The list is created once per instance and returned directly, so callers append to this same
	 * list rather than to a copy.
	 */
	private List<Map<String,Object>> logList = Lists.newArrayList();
	public List<Map<String,Object>> getLogList() {
		return logList;
	}
	public String getEventName() {
		// Only the first event is consulted; a null or empty list yields an empty string.
		if(CollectionUtils.isNotEmpty(events)) {
			return events.get(0).getFullEventName();
		}
		return "";
	}
	public String getCreateTime() {
		if(CollectionUtils.isNotEmpty(events)) {
			// Formats the first event's creation time with the pattern yyyy/MM/dd HH:mm:ss, or
			// returns an empty string when that time is null.
			return events.get(0).getCreateTime() == null ? "": LocalDateUtils.getLocalDateTimeAsString(events.get(0).getCreateTime(),"yyyy/MM/dd HH:mm:ss");
		}
		return "";
	}
}
