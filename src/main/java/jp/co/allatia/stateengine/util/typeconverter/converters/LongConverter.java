package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

/**
 * 長整数型に変換するコンバータクラス // Converter class to convert to long integer type
 */
public class LongConverter implements Converter<Long> {

    /**
     * 指定された値を長整数型に変換 // Converts the specified value to long integer type.
     *
     * @param value 元となるデータ // original data
     * @return 変換された値 // The value converted
     * @throws InvalidConversionException 変換時に例外が発生した場合 // When an exception occurs during the conversion
     */
    @Override
    public Long convert(Object value) throws InvalidConversionException {
        // Null passes through so callers can tell a missing value from zero.
        if (value == null) {
            return null;
        }
        final NumberConverter converter = new NumberConverter();
        // longValue() narrows silently: a fractional number is truncated toward zero, e.g. 3.9
        // becomes 3, and out-of-range values wrap.
        return converter.convert(value).longValue();
    }
}
