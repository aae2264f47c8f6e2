/*
 * Gives each thread its own instance holding a fixed set of SimpleDateFormat patterns, so
 * formatter objects are not shared between threads that go through getThreadInstance. The first
 * call on a thread creates and stores the instance, and later calls on that thread return it. Each
 * formatDate method applies one pattern to the given date.
 */
package jp.co.allatia.stateengine.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {

	private static ThreadLocal<DateFormatUtils> t = new ThreadLocal<>();

	private DateFormatUtils() {
		//コンストラクタ
	}

	public static DateFormatUtils getThreadInstance() {
		DateFormatUtils d = t.get();
		if (null == d) {
			d = new DateFormatUtils();
			t.set(d);
		}
		return d;
	}

	/**
	 * Instance fields are created anew with each instance, so each thread's instance has its own
	 * formatters.
	 */
	DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The S pattern letter is milliseconds, so the three S digits give milliseconds followed by
	 * three literal zeros: 123 ms prints as 123000.
	 */
	DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'ZZ");

	DateFormat format3 = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The time-only pattern prints milliseconds padded with 000, so 09:05:03.042 prints as
	 * 09:05:03.042000.
	 */
	DateFormat format4 = new SimpleDateFormat("HH:mm:ss.SSS'000'");
	DateFormat format5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'");
	/**
	 * Puts a literal T between date and time and ends at milliseconds, with no zero padding and no
	 * zone.
	 */
	DateFormat format6 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");


	public String formatDate(final Date date) {
		return format1.format(date);
	}

	public String formatDate_02(final Date date) {
		return format2.format(date);
	}

	public String formatDate_03(final Date date) {
		return format3.format(date);
	}

	public String formatDate_04(final Date date) {
		return format4.format(date);
	}
	public String formatDate_05(final Date date) {
		return format5.format(date);
	}
	public String formatDate_06(final Date date) {
		return format6.format(date);
	}
}
