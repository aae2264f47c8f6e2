/*
 * Tests strings against fixed numeric regular expressions and converts numeric strings to
 * BigDecimal. Each test goes through one helper that rejects null before matching the whole
 * string, so null and partial matches both give false.
 */
package jp.co.allatia.stateengine.util;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * 数値判定ユーティリティ.
 */
public final class NumberUtils {

    /** 符号付きの整数または小数（例：12、-3、+1.5） */
    private static final Pattern NUMERIC = Pattern.compile("^[+-]?\\d+(\\.\\d+)?$");
    /** 数字のみ */
    private static final Pattern ONLY_NUMERIC = Pattern.compile("^\\d+$");
    /** 正の小数（小数点以下あり） */
    private static final Pattern POSITIVE_DECIMAL = Pattern.compile("^\\+?\\d+\\.\\d+$");
    /** 負の小数（小数点以下あり） */
    private static final Pattern NEGATIVE_DECIMAL = Pattern.compile("^-\\d+\\.\\d+$");
    /** 負の整数 */
    private static final Pattern NEGATIVE_INTEGER = Pattern.compile("^-\\d+$");

    private NumberUtils() {
    }

    /**
     * プリミティブの数値型(byte, short, int, long, float, double)か判定する。
     */
    public static boolean isPrimitiveNumberClazz(Class<?> clazz) {
        // Wrapper classes such as Integer.class are distinct Class objects and give false.
        return clazz == byte.class || clazz == short.class || clazz == int.class
                || clazz == long.class || clazz == float.class || clazz == double.class;
    }

    public static boolean isNumeric(String str) {
        // Accepts 12, -3 and +1.5 but rejects 1., .5, 1e3 and strings with surrounding spaces.
        return matches(NUMERIC, str);
    }

    public static boolean isOnlyNumeric(String str) {
        // Digits only, so -3 and +3 both give false.
        return matches(ONLY_NUMERIC, str);
    }

    public static boolean isPositiveDecimal(String str) {
        // Requires a fraction part: 1.5 and +0.25 match, 2 does not.
        return matches(POSITIVE_DECIMAL, str);
    }

    public static boolean isNegativeDecimal(String str) {
        return matches(NEGATIVE_DECIMAL, str);
    }

    public static boolean isNegativeInteger(String str) {
        // Plain 0 gives false, but -0 gives true.
        return matches(NEGATIVE_INTEGER, str);
    }

    /**
     * 数値文字列をBigDecimalに変換する。数値でない場合はNumberFormatException。
     */
    public static Number toNumber(String str) {
        // Unlike the checks above, surrounding whitespace is tolerated here, and BigDecimal also
        // accepts forms such as 1e3 and .5 that isNumeric rejects; a null argument fails on trim.
        return new BigDecimal(str.trim());
    }

    private static boolean matches(Pattern pattern, String str) {
        return str != null && pattern.matcher(str).matches();
    }
}
