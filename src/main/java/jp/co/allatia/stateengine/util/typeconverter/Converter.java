/*
 * Turns an arbitrary value into T, or throws InvalidConversionException.
 */
package jp.co.allatia.stateengine.util.typeconverter;

import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public interface Converter<T> {

    T convert(Object value) throws InvalidConversionException;

}
