/*
 * Converts a value to a LocalDate. Date and time objects go through the LocalDateUtils helpers,
 * and a LocalDate is returned as it is. A string is first checked against the date-function
 * patterns, such as today(+1d), which are worked out from the thread's current day with optional
 * signed offsets; otherwise each listed format is tried in turn. Null gives null, and any other
 * input throws IllegalArgumentException.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

/**
 * LocalDate型に変換するコンバータ.
 */
public class LocalDateConverter implements Converter<LocalDate> {

    /** 日付文字列のフォーマット */
    public static List<String> DATE_FORMAT_STRING = Lists.newArrayList();

    static {
        // 日付フォーマット追加
        DATE_FORMAT_STRING.add("yyyyMMdd");
        DATE_FORMAT_STRING.add("yyyy/MM/dd");
        DATE_FORMAT_STRING.add("yyyy-MM-dd");
    }

    /** 日付関数として利用可能な文字列のパターン */
    public static Set<Pattern> DATE_FUNCTION_STR;

    static {
        // 日付関数の利用可能文字列登録
        DATE_FUNCTION_STR = Sets.newHashSet();
        // Anchored, so the whole string must match: a name, "(", then any mix of whitespace runs
        // or offsets such as +3d or -1m, then ")". For example "today(+1d-2w)" matches, but
        // "today(+1)" does not.
        DATE_FUNCTION_STR.add(Pattern.compile("^today\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_week_first\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_week_last\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_month_first\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_month_last\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_year_first\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_year_last\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDate convert(Object value) throws InvalidConversionException {
        // Converted by way of java.util.Date using the LocalDateUtils helpers rather than a direct
        // call on the LocalDateTime.
        if (value instanceof LocalDateTime) {
            final LocalDateTime localDateTime = (LocalDateTime)value;
            final Date d = LocalDateUtils.localDateTimeToDate(localDateTime);
            return LocalDateUtils.dateToLocalDate(d);
        } else if (value instanceof java.sql.Date) {
            // SqlDate型はUtil.Dateの派生のため、単純にDate型としてLocalDateに変換する
            final java.sql.Date date = (java.sql.Date)value;
            // This branch must stay before the plain Date branch, because java.sql.Date is a
            // subclass of Date and would otherwise be handled there.
            final Date suspendDate = new Date(date.getTime());
            return LocalDateUtils.dateToLocalDate(suspendDate);
        } else if (value instanceof Date) {
            return LocalDateUtils.dateToLocalDate((Date)value);
        } else if (value instanceof LocalDate) {
            return (LocalDate)value;
        } else if (value instanceof String) {
            final String inputstr = (String)value;

            // ========== 関数チェック ====================================
            for (Pattern pattern : DATE_FUNCTION_STR) {
                final Matcher matcher = pattern.matcher(inputstr);
                if (matcher.find()) {
                    // The text before the first "(" is the function name, e.g.
                    // "this_month_last(+1m)" gives "this_month_last".
                    return enTodate(inputstr, inputstr.substring(0, inputstr.indexOf("(")));
                }
            }

            // ========== 日付フォーマットチェック ========================
            for (String p : DATE_FORMAT_STRING) {
                LocalDate localDate = null;
                try {
                    localDate = LocalDateUtils.parseLocalDate(inputstr, p);
                } catch (Exception e) {
                }
                if (localDate != null) {
                    return localDate;
                }
            }
        }

        // Null reaches this point because every instanceof test above is false for null.
        if (value == null) {
            return null;
        }
        throw new IllegalArgumentException("Illegal date type :" + value);
    }

    /*
     * 日付関数文字列を日付に変換する.
     */
    private LocalDate enTodate(String inprtStr, String modifyedstr) {

        LocalDate this_day;

        switch (modifyedstr) {
        // 今日の日付を取得(更新日に依存しない)
        case "today": {
            this_day = getToday();
            // The name plus "()" is exactly two characters longer than the name, so a longer
            // string has something between the parentheses. "today( )" enters this branch, but
            // retDate finds no offsets and leaves the date unchanged.
            if (inprtStr.length() > modifyedstr.length() + 2) {
                // Removing the parentheses turns "today(+3w)" into "today+3w", which has the form
                // retDate expects: the name followed by the offsets.
                inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                this_day = retDate(inprtStr, modifyedstr, this_day);
            }
            return this_day;
        }
        // 当日から見た今週の最初日(月曜)を取得(更新日に依存しない)
        case "this_week_first": {
            this_day = getToday();
            // Moves within the Monday-to-Sunday week, so on a Sunday this gives the Monday six
            // days earlier.
            this_day = this_day.with(DayOfWeek.MONDAY);

            if (inprtStr.length() > modifyedstr.length() + 2) {
                inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                this_day = retDate(inprtStr, modifyedstr, this_day);
            }
            return this_day;
        }
        // 当日から見た今週の最後日(日曜)を取得(更新日に依存しない)
        case "this_week_last": {
            this_day = getToday();
            // On a Monday this gives the Sunday six days later.
            this_day = this_day.with(DayOfWeek.SUNDAY);

            if (inprtStr.length() > modifyedstr.length() + 2) {
                inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                this_day = retDate(inprtStr, modifyedstr, this_day);
            }

            return this_day;
        }
        // 当日から見た今月の最初日を取得(更新日に依存しない)
        case "this_month_first": {
            this_day = getToday();
            this_day = this_day.with(TemporalAdjusters.firstDayOfMonth());

            if (inprtStr.length() > modifyedstr.length() + 2) {
                inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                this_day = retDate(inprtStr, modifyedstr, this_day);
            }

            return this_day;
        }
        // 当日から見た今月の最終日を取得(更新日に依存しない)
        case "this_month_last": {
            this_day = getToday();
            this_day = this_day.with(TemporalAdjusters.lastDayOfMonth());

            if (inprtStr.length() > modifyedstr.length() + 2) {
                inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                // The offset is added after moving to month end; plusMonths clamps to the target
                // month's length, so month and year offsets move to month end again afterwards.
                this_day = retDate(inprtStr, modifyedstr, this_day);
                // Example: the base is Feb 28 in a non-leap year; plusMonths(1) gives Mar 28, and
                // this step moves it to Mar 31. The check looks only at the last character of the
                // string.
                if (inprtStr.endsWith("m") || inprtStr.endsWith("y")) {
                    this_day = this_day.with(TemporalAdjusters.lastDayOfMonth());
                }
            }

            return this_day;
        }
        // 当日から見た今年の最初日を取得(更新日に依存しない)
        case "this_year_first": {
            this_day = getToday();
            this_day = this_day.with(TemporalAdjusters.firstDayOfYear());

            if (inprtStr.length() > modifyedstr.length() + 2) {
                inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                this_day = retDate(inprtStr, modifyedstr, this_day);
            }

            return this_day;
        }
        // 当日から見た今年の最終日を取得(更新日に依存しない)
        case "this_year_last": {
            this_day = getToday();
            this_day = this_day.with(TemporalAdjusters.lastDayOfYear());

            if (inprtStr.length() > modifyedstr.length() + 2) {
                inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                this_day = retDate(inprtStr, modifyedstr, this_day);
            }

            return this_day;
        }
        default:
            throw new IllegalArgumentException(inprtStr);
        }
    }

    /**
     * Applies each signed offset after the name, e.g. val "today+3w" with str "today" gives
     * count 3 and unit "w".
     */
    private LocalDate retDate(String val, String str, LocalDate localDate) {

        // Skipping the name means the letters in "today" are not scanned as units. Offsets are
        // applied left to right, each on the result of the one before, so order matters: from Jan
        // 31 in a non-leap year, "+1m+1d" gives Feb 28 and then Mar 1.
        Matcher m = Pattern.compile("([+-]\\d+)([dwmy])").matcher(val.substring(str.length()));
        while (m.find()) {
            // Integer.valueOf accepts the leading "+". A digit run too large for an int throws
            // NumberFormatException, which propagates out of convert.
            final int s = Integer.valueOf(m.group(1));
            final String t = m.group(2);

            if (t.equals("d")) {
                localDate = localDate.plusDays(s);
            } else if (t.equals("w")) {
                localDate = localDate.plusWeeks(s);
            } else if (t.equals("m")) {
                localDate = localDate.plusMonths(s);
            } else if (t.equals("y")) {
                localDate = localDate.plusYears(s);
            }
        }

        return localDate;
    }

    private LocalDate getToday() {
        // Every date function is worked out from this thread-bound day rather than from reading
        // the clock here.
        return ThreadLocalTimeTag.getThreadInstance().getToday();
    }
}
