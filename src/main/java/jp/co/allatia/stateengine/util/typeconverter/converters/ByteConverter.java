/*
 * Converts a value to Byte by parsing it with NumberConverter and taking byteValue of the
 * resulting Number; null returns null before parsing, and NumberConverter's errors propagate.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class ByteConverter implements Converter<Byte> {

    @Override
    public Byte convert(Object value) throws InvalidConversionException {
        if (value == null) {
            return null;
        }

        NumberConverter converter = new NumberConverter();

        return converter.convert(value).byteValue();
    }
}
