package jp.co.allatia.stateengine.context;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import jp.co.allatia.stateengine.util.LocalDateUtils;

/**
 * 状態遷移の処理開始日時を保もつ用クラス。
 * スレッドごとにインスタンス化する。
 *
 */
public class ThreadLocalTimeTag {

	/**
	 * インスタンス保持クラス。
	 */
	private static ThreadLocal<ThreadLocalTimeTag> t = new ThreadLocal<>();

	/**
	 * 状態遷移の処理開始日時。
	 */
	private LocalDateTime now;

	/**
	 * 状態遷移の処理開始日付。
	 */
	private LocalDate today;

	/**
	 * 状態遷移の処理開始日付。String 型。
	 * テンプレートのバインド情報として利用するために取得。
	 */
	private String todayStr;

	/**
	 * 隠蔽
	 */
	private ThreadLocalTimeTag() {

	}

	/**
	 * スレッドごとにインスタンスを返すう。
	 * @return  インスタンス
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
	 * 状態遷移の処理開始日時を取得。
	 * @return 状態遷移の処理開始日時。
	 */
	public LocalDateTime getNow() {
		// All getters return null until setNow has run on this thread.
		return now;
	}

	/**
	 * 状態遷移の処理開始日時をセット。
	 * <p>
	 *
	 * @param now 状態遷移の処理開始日時。
	 */
	public void setNow(LocalDateTime now) {
		// A null argument means the current local time. today and todayStr are always derived from
		// the stored value, so the three fields stay consistent.
		if (now == null) {
			// 設定なければ、ローカルの作成実行時間
			now = LocalDateTime.now();
			this.now = now;
		} else {
			this.now = now;
		}

		// 状態遷移の処理開始日付。String 型。
		Date d = LocalDateUtils.localDateTimeToDate(now);
		this.today = LocalDateUtils.dateToLocalDate(d);
		// The pattern gives eight digits, year then month then day, with no separators.
		this.todayStr = LocalDateUtils.getLocalDateAsString(today, "yyyyMMdd");
	}

	/**
	 * 状態遷移の処理開始日付を取得。
	 * <p>
	 *
	 * @return 状態遷移の処理開始日付。
	 */
	public LocalDate getToday() {
		return today;
	}

	/**
	 * 状態遷移の処理開始日付を取得。String 型。
	 * テンプレートのバインド情報として利用するために取得。
	 *
	 * @return 状態遷移の処理開始日付。String 型。
	 */
	public String getTodayStr() {
		return todayStr;
	}

}
