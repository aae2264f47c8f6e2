package jp.co.allatia.stateengine.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日付変更のユーティリティークラス
 *
 */
public class DateFormatUtils {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance holding its own
	 * set of formatters.
	 */
	private static ThreadLocal<DateFormatUtils> threadLocal = new ThreadLocal<DateFormatUtils>();
	private DateFormatUtils() {
		// 何もしないので
	}
	public static DateFormatUtils getThreadInstance() {
		DateFormatUtils dateFormatUtils = threadLocal.get();
		if (null == dateFormatUtils) {
			dateFormatUtils = new DateFormatUtils();
			threadLocal.set(dateFormatUtils);
		}
		return dateFormatUtils;
	}

	/**
	 * HH is the 24-hour clock, so 13:00 and 01:00 format differently.
	 */
	DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * SSS gives milliseconds, followed by three literal zeros for microseconds, so 5 ms becomes
	 * 005000.
	 */
	DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'ZZ");
	DateFormat format3 = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat format4 = new SimpleDateFormat("HH:mm:ss.SSS'000'");
	DateFormat format5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'");

	/**
	 * 日付を、yyyy-MM-dd HH:mm:ss　形式に変更する処理です。
	 *
	 *
	 * @param date
	 *            日付
	 * @return String
	 */
	public String formatDate(Date date) {
		return format1.format(date);
	}

	/**
	 * 日付を、yyyy-MM-dd HH:mm:ss.SSSSSSZZ　形式に変更する処理です。
	 *
	 *
	 * @param date
	 *            日付
	 * @return String
	 */
	public String formatDate_02(Date date) {
		return format2.format(date);
	}

	/**
	 * 日付を、yyyy-MM-dd　形式に変更する処理です。
	 *
	 *
	 * @param date
	 *            日付
	 * @return String
	 */
	public String formatDate_03(Date date) {
		return format3.format(date);
	}

	/**
	 * 日付を、HH:mm:ss.SSSSSS 形式に変更する処理です。
	 *
	 *
	 * @param date
	 *            日付
	 * @return String
	 */
	public String formatDate_04(Date date) {
		return format4.format(date);
	}

	/**
	 * 日付を、yyyy-MM-dd HH:mm:ss.SSSSSS 形式に変更する処理です。
	 *
	 *
	 * @param date
	 *            日付
	 * @return String
	 */
	public String formatDate_05(Date date) {
		return format5.format(date);
	}

}
