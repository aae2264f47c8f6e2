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
	 * hh is the 12-hour clock and there is no AM/PM marker, so 13:00 and 01:00 format the same
	 * way.
	 */
	DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	/**
	 * SSSSSS pads milliseconds to six digits and does not show microseconds, so 5 ms becomes
	 * 000005.
	 */
	DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSZZ");
	DateFormat format3 = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat format4 = new SimpleDateFormat("HH:mm:ss.SSSSSS");
	DateFormat format5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

	/**
	 * 日付を、yyyy-MM-dd hh:mm:ss　形式に変更する処理です。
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
