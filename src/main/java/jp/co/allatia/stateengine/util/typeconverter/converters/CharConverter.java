/*
 * Converts numbers, booleans and one-character strings to Character; null stays null and any other
 * input throws InvalidConversionException.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class CharConverter implements Converter<Character> {
    @Override
    public Character convert(Object value) throws InvalidConversionException {
        if (value == null) {
            return null;
        }

        if (value instanceof Number) {
            // Numbers are read as code points after truncation through double: 65.9 becomes 65,
            // giving 'A'.
            return (char) (int) ((Number) value).doubleValue();
        }

        if (value instanceof Boolean) {
            if (value.equals(true)) {
                return '1';
            }
            return '0';
        }

        String v = value.toString();
        // Any other value needs a one-character toString, so "ab" and "" throw.
        if (v.length() == 1) {
            return v.charAt(0);
        }
        throw new InvalidConversionException(v, Character.class);
    }
}
