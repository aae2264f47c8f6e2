/*
 * Reports a failed type conversion as an unchecked exception whose message shows the source value,
 * its runtime class and the target class name.
 */
package jp.co.allatia.stateengine.util.typeconverter.exceptions;

/**
 * 型変換できない値を変換しようとした場合の例外.
 * <p>
 * 非検査例外だが、IllegalArgumentExceptionのサブクラスではない。
 */
public class InvalidConversionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param value  変換元の値
     * @param target 変換先のクラス
     */
    public InvalidConversionException(Object value, Class<?> target) {
        // A null value appears as null in both positions.
        super("「" + value + "」(" + (value == null ? "null" : value.getClass().getName()) + ")を「"
                + target.getName() + "」に変換できません。");
    }
}
