/*
 * Maps Java classes to the DSL's type names and tells whether a class is one of three date types.
 */
package jp.co.allatia.stateengine.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TypeUtils {
    private TypeUtils() {
    }


    /**
     * Checks run in order and the first hit wins: Integer gives "number", ArrayList "list",
     * HashMap "map", and an unmatched class such as LocalTime falls back to its simple name.
     */
    public static String getDslTypeNameFromClazz(Class<?> clazz) {
        if (String.class.equals(clazz)) {
            return "string";
        }
        if (LocalDate.class.equals(clazz)) {
            return "date";
        }
        if (LocalDateTime.class.equals(clazz)) {
            return "datetime";
        }
        if (Boolean.class.equals(clazz)) {
            return "bool";
        }
        if (boolean.class.equals(clazz)) {
            return "bool";
        }

        if (Number.class.isAssignableFrom(clazz)) {
            return "number";
        }
        if (NumberUtils.isPrimitiveNumberClazz(clazz)) {
            return "number";
        }

        if (Map.class.isAssignableFrom(clazz)) {
            return "map";
        }
        if (List.class.isAssignableFrom(clazz)) {
            return "list";
        }
        return clazz.getSimpleName();

    }


    /**
     * Uses exact equality, so subclasses do not count; unlike the method above, java.util.Date is
     * included.
     */
    public static boolean isDateClass(Class<?> clazz) {
        return Date.class.equals(clazz) ||
                LocalDate.class.equals(clazz) ||
                LocalDateTime.class.equals(clazz);
    }
}
