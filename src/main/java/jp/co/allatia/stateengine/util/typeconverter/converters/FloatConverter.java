/*
 * Converts a value to Float by parsing it with NumberConverter and taking floatValue of the
 * resulting Number; null returns null before parsing, and NumberConverter's errors propagate.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class FloatConverter implements Converter<Float> {
    @Override
    public Float convert(Object value) throws InvalidConversionException {

        if (value == null) {
            return null;
        }

        NumberConverter converter = new NumberConverter();
        return converter.convert(value).floatValue();
    }
}
