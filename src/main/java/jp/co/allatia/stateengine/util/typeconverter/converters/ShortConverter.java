package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

/**
 * 短整数型に変換するコンバータクラス // Converter class to convert to short integer type
 */
public class ShortConverter implements Converter<Short> {

    /**
     * 指定された値を短整数型に変換 // Converts the specified value to short integer type.
     *
     * @param value 元となるデータ // original data
     * @return 変換された値 // The value converted
     * @throws InvalidConversionException 変換時に例外が発生した場合 // When an exception occurs during the conversion
     */
    @Override
    public Short convert(Object value) throws InvalidConversionException {
        // Null passes through so callers can tell a missing value from zero.
        if (value == null) {
            return null;
        }
        final NumberConverter converter = new NumberConverter();
        // shortValue() narrows silently: 40000 wraps to -25536 and 2.7 becomes 2, with no
        // exception.
        return converter.convert(value).shortValue();
    }
}
