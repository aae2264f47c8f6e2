/*
 * Looks up a converter by target class in a static table filled once at class load, and applies it
 * to a value captured by convert. The call is split into two steps: convert holds the source value
 * and Value.to chooses the target, so the target class alone selects the converter while the
 * source can be any object. Each primitive target shares its wrapper's converter, and Number.class
 * and BigDecimal.class share one. The table is written only in the static initializer and read
 * afterwards.
 */
package jp.co.allatia.stateengine.util.typeconverter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.allatia.stateengine.util.typeconverter.converters.BooleanConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.ByteConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.CharConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.DateConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.DoubleConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.FloatConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.IntegerConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateTimeConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.LongConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.NumberConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.ShortConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.StringConverter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

/**
 * 型変換の入口.
 * <p>
 * {@code TypeConverter.convert(value).to(Integer.class)} のように使い、変換先のクラスに対応する{@link Converter}に処理を任せる。
 */
public final class TypeConverter {

    /** 変換先クラスとコンバータの対応（プリミティブ型はラッパーと同じコンバータ） */
    private static final Map<Class<?>, Converter<?>> CONVERTERS = new HashMap<>();

    static {
        register(new StringConverter(), String.class);
        register(new BooleanConverter(), Boolean.class, boolean.class);
        register(new CharConverter(), Character.class, char.class);
        register(new ByteConverter(), Byte.class, byte.class);
        register(new ShortConverter(), Short.class, short.class);
        register(new IntegerConverter(), Integer.class, int.class);
        register(new LongConverter(), Long.class, long.class);
        register(new FloatConverter(), Float.class, float.class);
        register(new DoubleConverter(), Double.class, double.class);
        // to(Number.class) yields a BigDecimal unless the value is already a Number, which the
        // isInstance check returns unchanged; an Integer 5 stays an Integer.
        register(new NumberConverter(), BigDecimal.class, Number.class);
        register(new DateConverter(), Date.class);
        register(new LocalDateConverter(), LocalDate.class);
        register(new LocalDateTimeConverter(), LocalDateTime.class);
    }

    private TypeConverter() {
    }

    /**
     * A later call for the same class would replace the earlier converter; each class is
     * registered once above.
     */
    private static void register(Converter<?> converter, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            CONVERTERS.put(clazz, converter);
        }
    }

    /**
     * 変換元の値を受け取る。
     *
     * @param value 変換元の値
     * @return 変換先を指定するための値
     */
    public static Value convert(Object value) {
        return new Value(value);
    }

    /**
     * 変換元の値. 変換先を指定して変換する。
     */
    public static final class Value {

        private final Object value;

        private Value(Object value) {
            this.value = value;
        }

        /**
         * 指定クラスに変換する。既にそのクラスのインスタンスの場合はそのまま返す。
         * nullはnullのまま返す（DateConverterは除く）。
         *
         * @throws InvalidConversionException 変換できない場合、または対応するコンバータが無い場合
         */
        @SuppressWarnings("unchecked")
        public <T> T to(Class<T> clazz) {
            // For a primitive class isInstance is false even for a boxed value, so to(int.class)
            // with Integer 5 goes through IntegerConverter; null is never an instance either.
            if (clazz.isInstance(value)) {
                return clazz.cast(value);
            }
            Converter<?> converter = CONVERTERS.get(clazz);
            if (converter == null) {
                // Null with no converter returns null; null with a converter is passed to it, so
                // the null result then depends on that converter.
                if (value == null) {
                    return null;
                }
                // Example: to(java.util.UUID.class) with a String throws, while a UUID value would
                // already have returned above.
                throw new InvalidConversionException(value, clazz);
            }
            // For to(int.class), T is Integer, so the converter's boxed result is returned as is.
            return (T) converter.convert(value);
        }

        public BigDecimal toBigDecimal() {
            return to(BigDecimal.class);
        }

        public Boolean toBoolean() {
            return to(Boolean.class);
        }

        public LocalDate toLocalDate() {
            return to(LocalDate.class);
        }

        public LocalDateTime toLocalDateTime() {
            return to(LocalDateTime.class);
        }
    }
}
