/*
 * Turns a value into a BigDecimal by testing its runtime type in order: BigDecimal and BigInteger
 * directly, integral wrappers through long, Boolean as one or zero, and anything else by parsing
 * its trimmed toString text.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import java.math.BigDecimal;
import java.math.BigInteger;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

/**
 * 数値型(BigDecimal)に変換するコンバータクラス.
 * <p>
 * 各数値コンバータはここで解析した結果を自分の型に変換する。
 */
public class NumberConverter implements Converter<BigDecimal> {

    /**
     * 指定された値をBigDecimalに変換.
     *
     * @param value 元となるデータ
     * @return 変換された値
     * @throws InvalidConversionException 数値として解釈できない場合
     */
    @Override
    public BigDecimal convert(Object value) throws InvalidConversionException {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // Returned as the same instance with its scale kept, so 1.50 stays at scale 2.
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            // Conversion through long is exact for these four types.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // BooleanConverterが"1"/"0"を受け付けるのに合わせ、trueは1、falseは0とする
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Double/Floatは文字列表現から変換するので、0.1は0.1のままとなる。NaNと無限大は変換できない
        try {
            // Examples: Double 0.1 gives 0.1, Double 1e20 prints as 1.0E20, which BigDecimal
            // parses, a String " 42 " gives 42, and "abc" fails.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // The NumberFormatException is not kept as the cause.
            throw new InvalidConversionException(value, BigDecimal.class);
        }
    }
}
