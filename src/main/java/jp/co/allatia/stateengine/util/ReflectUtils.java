/*
 * Wraps reflective construction, method calls and field writes so that callers deal with unchecked
 * exceptions only. Each operation forces accessibility first, then returns the result or sends
 * failures through one rule. An exception thrown by the invoked code comes back unchanged if it is
 * unchecked. A checked exception from the target, and reflective failures such as access errors or
 * argument mismatches, become a StateEngineException of kind OTHER_ERROR.
 */
package jp.co.allatia.stateengine.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;

/**
 * リフレクションユーティリティ.
 * <p>
 * 呼び出し先が投げた非検査例外はそのまま投げ直し、それ以外の失敗はStateEngineException(OTHER_ERROR)で包む。
 */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * 引数なしコンストラクタでインスタンスを生成する。
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Lets private constructors be used; a class without a zero-argument constructor fails
            // with NoSuchMethodException, reported as OTHER_ERROR below.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            // rethrow either returns the exception to throw or throws an Error itself, so this
            // throw runs only for the returned case.
            throw rethrow(e, "インスタンス生成に失敗しました。クラス：「" + clazz.getName() + "」");
        } catch (ReflectiveOperationException e) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "インスタンス生成に失敗しました。クラス：「" + clazz.getName() + "」", e);
        }
    }

    /**
     * メソッドを実行する。argsがnullの場合は引数なしで呼ぶ。
     */
    public static Object invoke(Method method, Object target, Object[] args) {
        try {
            method.setAccessible(true);
            // A static method ignores target, which is why invokeStatic passes null; a wrong
            // argument count or type raises IllegalArgumentException, handled below.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e, "メソッド実行に失敗しました。メソッド：「" + method + "」");
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "メソッド実行に失敗しました。メソッド：「" + method + "」", e);
        }
    }

    /**
     * staticメソッドを実行する。
     */
    public static Object invokeStatic(Method method, Object... args) {
        // Called with no arguments, the varargs array is empty rather than null.
        return invoke(method, null, args);
    }

    /**
     * フィールドに値を設定する（privateも可）。
     */
    public static void set(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            // Callers can screen fields with isStaicOrFinal first; a static final field fails here
            // with IllegalAccessException even after setAccessible.
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "フィールド設定に失敗しました。フィールド：「" + field + "」 値：「" + value + "」", e);
        }
    }

    public static boolean isStaicOrFinal(Field field) {
        int modifiers = field.getModifiers();
        // True for either modifier, so a static non-final field and a final instance field both
        // count.
        return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers);
    }

    /**
     * 呼び出し先の例外を取り出す。RuntimeExceptionとErrorはそのまま投げる。
     */
    private static RuntimeException rethrow(InvocationTargetException e, String msg) {
        // The cause is the exception thrown by the invoked method or constructor itself.
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            // Errors are thrown here instead of returned, because the return type only admits
            // RuntimeException.
            throw (Error) cause;
        }
        // A checked exception from the target is kept as the cause.
        return new StateEngineException(ErrorKind.OTHER_ERROR, msg, cause);
    }
}
