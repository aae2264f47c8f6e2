/*
 * Converts between java.util.Date and the java.time local types, and formats or parses local
 * values with a caller-supplied pattern. Every Date conversion uses the JVM's default time zone,
 * so the same Date can map to different local values on machines with different zone settings. The
 * conversion and format methods return null for null input; the parse methods have no null check.
 */
package jp.co.allatia.stateengine.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日付変換ユーティリティ.
 * <p>
 * Date との変換はシステムのタイムゾーンで行う。null を渡すと null を返す。
 */
public final class LocalDateUtils {

    private LocalDateUtils() {
    }

    public static LocalDate dateToLocalDate(Date date) {
        LocalDateTime ldt = dateToLocalDateTime(date);
        // Derived from the date-time in the default zone, so a Date near midnight can fall on a
        // different day than in UTC.
        return ldt == null ? null : ldt.toLocalDate();
    }

    public static LocalDateTime dateToLocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        // java.sql.Date#toInstantは例外になるため、ミリ秒から変換する
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    public static Date localDateTimeToDate(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        // A local time inside a daylight-saving gap has no instant; atZone moves it forward by the
        // gap length, so the Date may not read back as the same local time.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 当日の0時0分0秒のDateを返す。
     */
    public static Date localDateToDate(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        // atStartOfDay with a zone uses the first valid time of the day, which is not midnight
        // when a zone transition skips it.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static String getLocalDateAsString(LocalDate localDate, String pattern) {
        // The pattern is compiled into a new formatter on every call; an invalid pattern raises
        // IllegalArgumentException.
        return localDate == null ? null : localDate.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String getLocalDateTimeAsString(LocalDateTime localDateTime, String pattern) {
        return localDateTime == null ? null : localDateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 文字列全体がパターンに一致しない場合はDateTimeParseExceptionとなる。
     */
    public static LocalDate parseLocalDate(String text, String pattern) {
        return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 文字列全体がパターンに一致しない場合はDateTimeParseExceptionとなる。
     */
    public static LocalDateTime parseLocalDateTime(String text, String pattern) {
        // The pattern must supply both date and time fields; a date-only pattern fails to build a
        // LocalDateTime.
        return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
    }
}
