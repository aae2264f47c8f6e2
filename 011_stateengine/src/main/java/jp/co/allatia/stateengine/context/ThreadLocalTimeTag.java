/*
 * Keeps one date-time snapshot for each thread: the current date-time, its date, and that date as
 * yyyyMMdd text, so all code on a thread reads the same clock. getThreadInstance creates the
 * thread's instance the first time it is asked for. setNow fills in all three values, and the
 * getters return null until it has run.
 */
package jp.co.allatia.stateengine.context;

import java.time.LocalDate;
import java.time.LocalDateTime;

import jp.co.allatia.stateengine.cache.CacheManager;
import jp.co.allatia.stateengine.util.LocalDateUtils;

public class ThreadLocalTimeTag {
	private static ThreadLocal<ThreadLocalTimeTag> t = new ThreadLocal<>();
	// 現在日時情報
	private LocalDateTime now;
	// 現在日付情報
	private LocalDate today;
	// 現在日付文字列(yyyyMMdd)
	private String todayStr;

	/**
	 * コンストラクタ
	 */
	private ThreadLocalTimeTag() {

	}

	/**
	 * インスタンスの作成と取得
	 * 
	 * @return 現在スレッドのインスタンス
	 */
	public static ThreadLocalTimeTag getThreadInstance() {
		ThreadLocalTimeTag threadLocalTimeTag = t.get();
		if (null == threadLocalTimeTag) {
			threadLocalTimeTag = new ThreadLocalTimeTag();
			t.set(threadLocalTimeTag);
		}
		return threadLocalTimeTag;
	}

	/**
	 * 現在日時情報
	 *
	 * @return 現在日時情報
	 */
	public LocalDateTime getNow() {
		return now;
	}

	/**
	 *
	 * 現在日時情報
	 *
	 * @param now 現在日時情報
	 */
	public void setNow(LocalDateTime now) {
		// A null argument falls back to the system clock, so callers can omit a fixed time.
		if (now == null) {
			this.now = LocalDateTime.now();
		} else {
			this.now = now;
		}
		// 現在日付情報を取得
		this.today = this.now.toLocalDate();
		// 日付文字列をキャッシュから取得
		this.todayStr = CacheManager.getStringCache().getIfPresent(this.today.toString());
		// On a cache miss the text is formatted once and stored under the ISO date key, so later
		// calls for the same day skip the formatting.
		if (todayStr == null) {
			this.todayStr = LocalDateUtils.getLocalDateAsString(this.today, "yyyyMMdd");
			CacheManager.getStringCache().put(this.today.toString(), todayStr);
		}
	}

	/**
	 * 現在日付情報
	 *
	 * @return 現在日付情報
	 */
	public LocalDate getToday() {
		return today;
	}

	/**
	 * 現在日付文字列(yyyyMMdd)
	 *
	 * @return 現在日付文字列
	 */
	public String getTodayStr() {
		return todayStr;
	}

}
