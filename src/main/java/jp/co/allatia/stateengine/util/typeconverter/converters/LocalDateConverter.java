/*
 * Converts date-time values, strings and relative date keywords to LocalDate. convert passes
 * temporal values through or converts them with LocalDateUtils. A string is first matched against
 * the keyword patterns, which hand off to enTodate and retDate, and otherwise tried against the
 * date formats in list order. Keywords count from the day given by ThreadLocalTimeTag's thread
 * instance. Strings that fit no pattern and unsupported types throw IllegalArgumentException; null
 * returns null.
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

public class LocalDateConverter implements Converter<LocalDate> {

    /**
     * 日付文字列にサポートするフォーマットのリスト
     */
    public static List<String> DATE_FORMAT_STRING = Lists.newArrayList();

    static {
        DATE_FORMAT_STRING.add("yyyyMMdd");
        DATE_FORMAT_STRING.add("yyyy/MM/dd");
        DATE_FORMAT_STRING.add("yyyy-MM-dd");
    }

    /**
     * テキストの日付表現にサポートされるフォーマットのリスト
     */
    public static Set<Pattern> DATE_FUNCTION_STR = Sets.newHashSet();

    static {
        DATE_FUNCTION_STR.add(Pattern.compile("^today\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_week_first\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_week_last\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_month_first\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_month_last\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_year_first\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
        DATE_FUNCTION_STR.add(Pattern.compile("^this_year_last\\(((\\s+)|([+-]\\d+[dwmy]))*\\)$"));
    }


    @Override
    public LocalDate convert(Object value) throws InvalidConversionException {
        // Goes through java.util.Date via LocalDateUtils, so the result follows those helpers'
        // conversion.
        if (value instanceof LocalDateTime) {
            LocalDateTime localDateTime = (LocalDateTime) value;

            Date d = LocalDateUtils.localDateTimeToDate(localDateTime);
            return LocalDateUtils.dateToLocalDate(d);
        }
        if (value instanceof Date) {
            return LocalDateUtils.dateToLocalDate((Date) value);
        }
        if (value instanceof LocalDate) {
            return (LocalDate) value;
        }

        if (value instanceof String) {
            String inputstr = (String) value;
            for (Pattern pattern : DATE_FUNCTION_STR) {
                Matcher matcher = pattern.matcher(inputstr);
                // The patterns are anchored, so find() acts as a full match, and the text before
                // the first '(' is the keyword name.
                if (matcher.find()) {
                    return enTodate(inputstr, inputstr.substring(0, inputstr.indexOf(("("))));
                }

            }

            for (String p : DATE_FORMAT_STRING) {
                LocalDate localDate = null;
                // A format that throws or yields null is skipped; if none parses, the string
                // reaches the IllegalArgumentException below.
                try {
                    localDate = LocalDateUtils.parseLocalDate(inputstr, p);
                } catch (Exception e) {
                }
                if (localDate != null) {
                    return localDate;
                }
            }
        }
        if (value == null) {
            return null;
        }

        throw new IllegalArgumentException("Illegal date type :" + value);
    }

    /**
     * Each case takes its base date from getToday(). Text longer than the name plus "()" means the
     * parentheses hold offsets or whitespace, so they are stripped and retDate applies the rest.
     */
    private LocalDate enTodate(String inprtStr, String modifyedstr) {
        switch (modifyedstr) {
            case "today":// 当日
                // Example: "today(+1w-2d)" is longer than 7 characters, becomes "today+1w-2d", and
                // yields today plus 5 days; "today( )" takes this branch too but, having no
                // offsets, returns today.
                if (inprtStr.length() > modifyedstr.length() + 2) {
                    inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                    return retDate(inprtStr, modifyedstr, getToday());
                } else {
                    return getToday();
                }
            case "this_week_first":// 今週のはじめ(月曜日)
                // with(DayOfWeek) stays in the Monday-to-Sunday week, so on a Sunday this gives
                // the Monday six days earlier.
                LocalDate this_week_first = getToday().with(DayOfWeek.MONDAY);
                if (inprtStr.length() > modifyedstr.length() + 2) {
                    inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                    return retDate(inprtStr, modifyedstr, this_week_first);
                } else {
                    return this_week_first;
                }
            case "this_week_last":// 今週の終わり(日曜日)
                LocalDate this_week_last = getToday().with(DayOfWeek.SUNDAY);
                if (inprtStr.length() > modifyedstr.length() + 2) {
                    inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                    return retDate(inprtStr, modifyedstr, this_week_last);
                } else {
                    return this_week_last;
                }
            case "this_month_first":// 今月のはじめ
                LocalDate firstDayOfThisMonth = getToday().with(TemporalAdjusters.firstDayOfMonth());
                if (inprtStr.length() > modifyedstr.length() + 2) {
                    inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                    return retDate(inprtStr, modifyedstr, firstDayOfThisMonth);
                } else {
                    return firstDayOfThisMonth;
                }
            case "this_month_last":// 今月の終わり
                LocalDate lastDayOfThisMonth = getToday().with(TemporalAdjusters.lastDayOfMonth());
                if (inprtStr.length() > modifyedstr.length() + 2) {
                    inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                    // Only the final unit decides the adjustment: "this_month_last(+1m+1d)" ends
                    // with d and is kept as computed. Example: day 30 of a 30-day month plus 1m
                    // gives day 30 of a 31-day month, then 31.
                    LocalDate lastDay = retDate(inprtStr, modifyedstr, lastDayOfThisMonth);
                    // plusMonths keeps the day, so month and year offsets move to month end again.
                    return inprtStr.endsWith("m") || inprtStr.endsWith("y") ? lastDay.with(TemporalAdjusters.lastDayOfMonth()) : lastDay;
                } else {
                    return lastDayOfThisMonth;
                }
            case "this_year_first":// 今年のはじめ
                LocalDate this_year_first = getToday().with(TemporalAdjusters.firstDayOfYear());
                if (inprtStr.length() > modifyedstr.length() + 2) {
                    inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                    return retDate(inprtStr, modifyedstr, this_year_first);
                } else {
                    return this_year_first;
                }
            case "this_year_last":// 今年の終わり
                LocalDate this_year_last = getToday().with(TemporalAdjusters.lastDayOfYear());
                if (inprtStr.length() > modifyedstr.length() + 2) {
                    inprtStr = inprtStr.replaceAll("\\(|\\)", "");
                    return retDate(inprtStr, modifyedstr, this_year_last);
                } else {
                    return this_year_last;
                }
            default:
                // convert calls this only after a pattern matched, so the prefix is one of the
                // seven names above.
                throw new IllegalArgumentException(inprtStr);
        }
    }

    /**
     * Applies each signed offset in written order on the previous result, so "+1m+1d" and "+1d+1m"
     * can differ near month ends. Integer.valueOf accepts the leading plus; a count beyond int
     * range throws NumberFormatException.
     */
    private LocalDate retDate(String val, String str, LocalDate localDate) {
        Matcher m = Pattern.compile("([+-]\\d+)([dwmy])").matcher(val.substring(str.length()));
        while (m.find()) {
            int s = Integer.valueOf(m.group(1));
            String t = m.group(2);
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
        return ThreadLocalTimeTag.getThreadInstance().getToday();
    }
}
