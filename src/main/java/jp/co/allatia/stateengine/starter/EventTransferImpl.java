/*
 * Carries a run's events and its time tag, built either from an event list or from a JSON string.
 * A list is serialised to JSON at once, so both forms are available. A JSON string is parsed only
 * on the first call to getEvents.
 */
package jp.co.allatia.stateengine.starter;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.List;

import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.util.JacksonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * EventTransfer 実装
 *
 */
public class EventTransferImpl implements EventTransfer {
	/** イベントコレクション. */
	private List<Event> ret = Lists.newArrayList();
	/** 時刻標記. */
	private LocalDateTime timeTag;
	/** jason イベントstring. */
	private String eventListJasonStr;

	/*
	 * コンストラクタ
	 */
	public EventTransferImpl(List<Event> eventsLst, LocalDateTime timeTag) {
		// A null or empty list leaves the collection empty, and the JSON then describes an empty
		// list.
		if (CollectionUtils.isNotEmpty(eventsLst)) {
			ret.addAll(eventsLst);
		}
		eventListJasonStr = JacksonUtils.writeValueAsString(ret);
		this.timeTag = timeTag;

	}

	/*
	 * コンストラクタ
	 */
	public EventTransferImpl(String eventListJasonStr, LocalDateTime timeTag) {
		this.timeTag = timeTag;
		this.eventListJasonStr = eventListJasonStr;
	}

	/* イベントコレクションの生成 */
	private void createEventListFromJasonStr() {
		// A null or empty string skips parsing, so the collection stays the initial empty list.
		if (StringUtils.isNotEmpty(eventListJasonStr)) {
			// This replaces the collection rather than adding to it.
			ret = (List<Event>) JacksonUtils.readStringAsObject(eventListJasonStr, List.class, Event.class);
		}
	}

	/** jason イベントstringの取得 */
	@Override
	public String getEventListJasonStr() {
		return eventListJasonStr;
	}

	/*
	 * イベントコレクションの取得.
	 */
	@Override
	public List<Event> getEvents() {
		// Parsing runs again on each call while the collection is still empty, for example when
		// the JSON holds an empty array.
		if (CollectionUtils.isEmpty(ret)) {
			createEventListFromJasonStr();
		}
		return ret;
	}

	/*
	 * 動作の時刻標記を取得.
	 */
	@Override
	public LocalDateTime getTimeTag() {
		return timeTag;
	}

}
