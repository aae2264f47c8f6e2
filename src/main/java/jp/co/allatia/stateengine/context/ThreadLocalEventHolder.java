/*
 * Keeps one lazily created holder per thread, whose event list callers set and then read back as
 * the first event's name and formatted creation time; both reads return an empty string while the
 * list is null or empty.
 */
package jp.co.allatia.stateengine.context;

import java.util.List;

import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.util.LocalDateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * スレッドローカルに保持するイベントクラス
 */
public class ThreadLocalEventHolder
{

	/** 当クラスのインスタンスを保持 */
	private static ThreadLocal<ThreadLocalEventHolder> holder = new ThreadLocal<>();

	/** 処理対象イベント情報 */
	private List<Event> events;

	/**
	 * インスタンス化の直接的な呼び出しを抑止
	 */
	private ThreadLocalEventHolder()
	{
	}

	/**
	 * インスタンスの生成
	 * @return インスタンス
	 */
	public static ThreadLocalEventHolder getThreadInstance()
	{

		ThreadLocalEventHolder threadLocalEventHolder = holder.get();
		// The first call on a thread creates and binds the instance, and later calls on that
		// thread return the same one.
		if (null == threadLocalEventHolder)
		{
			threadLocalEventHolder = new ThreadLocalEventHolder();
			holder.set(threadLocalEventHolder);
		}
		return threadLocalEventHolder;
	}

	/**
	 * イベント情報をセットする
	 * @param events イベント情報
	 */
	public void setEvents(List<Event> events)
	{
		// Stores the caller's list reference without copying it.
		this.events = events;
	}

	/**
	 * イベント名を取得
	 * @return イベント名
	 */
	public String getEventName()
	{
		String ret = "";
		if (CollectionUtils.isNotEmpty(events))
		{
			// Only the first event is consulted; any others are ignored.
			ret = events.get(0).getFullEventName();
		}
		return ret;
	}

	/**
	 * イベント作成日時を取得
	 * @return イベント作成日時（yyyy/MM/dd HH:mm:ss形式）
	 */
	public String getCreateTime()
	{
		String ret = "";
		if (CollectionUtils.isNotEmpty(events))
		{
			// A null creation time yields an empty string rather than being formatted.
			ret = events.get(0).getCreateTime() == null ? "" : LocalDateUtils.getLocalDateTimeAsString(events.get(0).getCreateTime(), "yyyy/MM/dd HH:mm:ss");
		}
		return ret;
	}
}
