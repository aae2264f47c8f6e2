package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

/**
 * 文字列型に変換するコンバータクラス // Converter class to convert to string type
 */
public class StringConverter implements Converter<String> {

    /**
     * 指定された値を文字列型に変換 // Converts the specified value to a string type.
     *
     * @param value 元となるデータ // original data
     * @return 変換された値 // The value converted
     * @throws InvalidConversionException 変換時に例外が発生した場合 // When an exception occurs during the conversion
     */
    @Override
    public String convert(Object value) throws InvalidConversionException {
        // Null stays null instead of becoming the text "null".
        if (value == null) {
            return null;
        }
        // Output depends entirely on the value's own toString, so the same number can render
        // differently by type.
        return value.toString();
    }
}
