/*
 * Argument checks that throw IllegalArgumentException with the caller's message.
 */
package jp.co.allatia.stateengine.util;

/**
 * 引数チェック.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * nullの場合、指定メッセージでIllegalArgumentExceptionを投げる。
     */
    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
