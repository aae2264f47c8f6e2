/*
 * Identity converter on the raw Converter type: convert returns its argument unchanged, null
 * included, and never throws.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class BlankConverter implements Converter{

    @Override
    public Object convert(Object value) throws InvalidConversionException {
        return value;
    }
}
