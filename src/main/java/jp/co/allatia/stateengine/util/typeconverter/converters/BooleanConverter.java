/*
 * Parses a Boolean from a value's toString: "true" or "false" in any case, or exactly "1" or "0";
 * null returns null.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class BooleanConverter implements Converter<Boolean> {

    @Override
    public Boolean convert(Object value) throws InvalidConversionException {
        if (value == null) {
            return null;
        }

        String v = value.toString();

        if (v.equalsIgnoreCase("true")) {
            return true;
        }

        if (v.equals("1")) {
            return true;
        }

        if (v.equalsIgnoreCase("false")) {
            return false;
        }

        if (v.equals("0")) {
            return false;
        }
        // Everything else throws, such as "yes", " true" with a space, 2, or 1.0 whose text is
        // "1.0".
        throw new InvalidConversionException(value, Boolean.class);
    }
}
