/*
 * Holds a user's events and a time tag, taking the events either as a list copied at construction
 * or as a JSON array string that is parsed only when getEvents first finds the list empty. The
 * parser registers the Java time module so date-time fields inside events can be read.
 */
package jp.co.allatia.stateengine.starter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.datom.Event;

import org.apache.commons.collections.CollectionUtils;

public class EventTransferImpl implements EventTransfer {

	/**
	 * Starts empty so the list constructor can add into it; a null or empty argument leaves it
	 * empty.
	 */
	private List<Event> ret = Lists.newArrayList();
	private LocalDateTime timeTag;
	private String eventListJasonStr;

	/**
	 * コンストラクタ。
	 * @param ret 利用者保有のイベント
	 * @param timeTag 現在時間
	 */
	public EventTransferImpl(List<Event> ret, LocalDateTime timeTag) {
		if (CollectionUtils.isNotEmpty(ret)) {
			this.ret.addAll(ret);
		}

		this.timeTag = timeTag;
	}


	/**
	 * コンストラクタ。
	 * @param eventListJasonStr イベントリストのJason文字列
	 * @param timeTag 現在時間
	 */
	public EventTransferImpl(String eventListJasonStr, LocalDateTime timeTag) {
		this.timeTag = timeTag;
		this.eventListJasonStr = eventListJasonStr;
	}


	/**
	 * JsonStringからイベントリスト作成
	 */
	private void createEventListFromJasonStr() {
		ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
		JavaType javaType = mapper.getTypeFactory().constructParametricType(List.class, Event.class);

		if (this.eventListJasonStr != null) {
			try {
				// Replaces the internal list with the parsed one; malformed input is rethrown as
				// StateEngineException carrying the string.
				this.ret = mapper.readValue(eventListJasonStr, javaType);
			} catch (IOException e) {
				throw new StateEngineException(eventListJasonStr + "をイベントリストに変換失敗,Jason文字列イレギュラー。", e);
			}
		}
	}


	@Override
	public String getEventListJasonStr() {
		return this.eventListJasonStr;
	}


	@Override
	public List<Event> getEvents() {
		// Checked on every call, so an empty parse result makes each later call parse again.
		if (CollectionUtils.isEmpty(ret)) {
			createEventListFromJasonStr();
		}

		return ret;
	}

	@Override
	public LocalDateTime getTimeTag() {
		return this.timeTag;
	}
}
