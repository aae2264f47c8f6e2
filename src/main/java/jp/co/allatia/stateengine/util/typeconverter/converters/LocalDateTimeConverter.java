package jp.co.allatia.stateengine.util.typeconverter.converters;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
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
 * 日時データ型に変換するコンバータクラス // Converter class to convert to a datetime data type
 */
public class LocalDateTimeConverter implements Converter<LocalDateTime> {


    /**
     * Formats are tried in list order and the first that parses wins, so insertion order here
     * decides which pattern claims an ambiguous string.
     */
    public static List<String> DATETIME_FORMAT_STRING = Lists.newArrayList();

    /**
     * Patterns for function-call strings; any match returns the current time instead of a parsed
     * value.
     */
    public static Set<Pattern> DATETIME_FUNCTION_STR = Sets.newHashSet();

    static {
        DATETIME_FORMAT_STRING.add("yyyyMMddHHmmss");
        DATETIME_FORMAT_STRING.add("yyyyMMdd HHmmss");
        DATETIME_FORMAT_STRING.add("yyyy/MM/dd HH:mm:ss");
        DATETIME_FORMAT_STRING.add("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DATETIME_FORMAT_STRING.add("yyyy-MM-dd'T'HH:mm:ss.SSS");
        DATETIME_FORMAT_STRING.add("yyyy-MM-dd'T'HH:mm:ss");

        // Matches "now()" with optional whitespace inside the parentheses only; anchors reject
        // leading or trailing text.
        DATETIME_FUNCTION_STR.add(Pattern.compile("^now\\((\\s*)\\)$"));
    }

    /**
     * 指定された値を日時データ型に変換 // Converts the specified value to datetime type.
     *
     * @param value 元となるデータ // original data
     * @return 変換された値 // The value converted
     * @throws InvalidConversionException 変換時に例外が発生した場合 // When an exception occurs during the conversion
     */
    @Override
    public LocalDateTime convert(Object value) throws InvalidConversionException {
        // A LocalDate is routed through Date, so the result carries whatever time of day that
        // conversion yields.
        if (value instanceof LocalDate) {
            LocalDate localDate = (LocalDate) value;
            Date d = LocalDateUtils.localDateToDate(localDate);
            return LocalDateUtils.dateToLocalDateTime(d);
        }
        if (value instanceof Date) {
            return LocalDateUtils.dateToLocalDateTime((Date) value);
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof String) {
            String inputStr = (String) value;
            // 文字列の場合、日付文字列のリストの中の要素で、
            // 一致するどれかが見つかった場合LocalDateTimeに返却し、
            // assertionでerrorになる、あるいは見つからない場合は、
            // nullを返す
            // For a string, try each date format in the list and return the first
            // LocalDateTime that parses; formats that fail are skipped, and null
            // is returned if nothing matches
            for (String p : DATETIME_FORMAT_STRING) {
                // Reset per format so a failed parse never leaks a value into the next attempt.
                LocalDateTime r = null;
                try {
                    r = LocalDateUtils.parseLocalDateTime(inputStr, p);
                } catch (Exception ex) {
                    // ignoreして繰り返す
                }
                if (r != null) {
                    return r;
                }
            }
            // 日時関数と一致すれば
            for (Pattern pattern : DATETIME_FUNCTION_STR) {
                Matcher matcher = pattern.matcher(inputStr);
                if (matcher.find()) {
                    // The time comes from the thread's time tag, not the system clock, so callers
                    // on the same thread see the same "now".
                    return getNow();
                }
            }

            // Unparseable strings, including empty ones, return null rather than throwing.
            return null;
        }
        // Checked after the instanceof tests because instanceof is false for null; without this,
        // null would reach the exception below.
        if (value == null) {
            return null;
        }
        // Any other type is rejected with an unchecked exception, not InvalidConversionException.
        throw new IllegalArgumentException("Illegal date type :" + value);
    }

    private LocalDateTime getNow() {
        return ThreadLocalTimeTag.getThreadInstance().getNow();
    }
}
