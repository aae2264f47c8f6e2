/*
 * Converts a value to Integer by parsing it with NumberConverter and taking intValue of the
 * resulting Number; null returns null before parsing, and NumberConverter's errors propagate.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class IntegerConverter implements Converter<Integer> {

    @Override
    public Integer convert(Object value) throws InvalidConversionException {
        if (value == null) {
            return null;
        }

        NumberConverter converter = new NumberConverter();

        return converter.convert(value).intValue();
    }

}
