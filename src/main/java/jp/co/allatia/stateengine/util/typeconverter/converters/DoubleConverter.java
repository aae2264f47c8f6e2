/*
 * Converts a value to Double by parsing it with NumberConverter and taking doubleValue of the
 * resulting Number; null returns null before parsing, and NumberConverter's errors propagate.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class DoubleConverter implements Converter<Double> {
    @Override
    public Double convert(Object value) throws InvalidConversionException {
        if (value == null) {
            return null;
        }

        NumberConverter converter = new NumberConverter();
        return converter.convert(value).doubleValue();
    }
}
