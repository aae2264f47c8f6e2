/*
 * Converts LocalDateTime and LocalDate to java.util.Date through LocalDateUtils, and returns a
 * Date value as the same instance.
 */
package jp.co.allatia.stateengine.util.typeconverter.converters;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.typeconverter.Converter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

public class DateConverter implements Converter<Date>{
    @Override
    public Date convert(Object value) throws InvalidConversionException {
        if (value instanceof LocalDateTime) {
            return LocalDateUtils.localDateTimeToDate((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return LocalDateUtils.localDateToDate((LocalDate) value);
        }
        if (value instanceof Date) {
            return (Date) value;
        }

        // null and every other type, strings included, throw IllegalArgumentException rather than
        // InvalidConversionException, unlike converters here that return null for null.
        throw new IllegalArgumentException("Illegal date type :" + value);
    }
}
