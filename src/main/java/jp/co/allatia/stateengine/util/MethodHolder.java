/*
 * Reflection cache that resolves DSL names to the Field or Method carrying a matching annotation.
 * Each getter reads the static maps without locking and, on a miss, calls a synchronized filler
 * that re-checks the map and rescans the class. Field and method caches are keyed first by fact
 * name, then by annotation value. DslName and Post methods share one per-fact map, while function
 * methods live in one flat map keyed by name alone.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.DslName;
import jp.co.allatia.stateengine.annotation.Function;
import jp.co.allatia.stateengine.annotation.Post;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;

import org.apache.commons.lang.StringUtils;

/**
 * アノテーションに対応するmethod、fieldを保持するクラスです。
 *
 */
public class MethodHolder {
    private MethodHolder() {
    }

    /**
     * ファクトに対応するfield
     */
    private static Map<String, Map<String, Field>> withAnnoField = Maps.newConcurrentMap();

    /**
     * Factに対応するmethodのキャッシュ
     */
    private static Map<String, Map<String, Method>> withAnnoMethod = Maps.newConcurrentMap();

    /**
     * Methods from every Function class in one map, so equal keys coming from different classes
     * overwrite each other.
     */
    private static Map<String, Method> functionMethodMap = Maps.newConcurrentMap();

    /**
     * Runs under the class lock, so two threads cannot both create the inner map for one fact.
     * Every DslName field of clazz is registered, not just the requested one, so one scan serves
     * later lookups; a duplicate annotation value keeps the last field in the list.
     */
    private static synchronized void withField(Class<?> clazz, String factDslName, String fieldDslName) {
        Map<String, Field> map = withAnnoField.get(factDslName);
        if (map == null) {
            withAnnoField.put(factDslName, Maps.newHashMap());
            map = withAnnoField.get(factDslName);
        }

        // Re-checked under the lock because another thread may have filled the entry since the
        // caller's unlocked miss.
        if (map.get(fieldDslName) == null) {
            List<Field> fields = ClassUtil.getAnnotatedFields(clazz,DslName.class);
            for (Field f : fields) {
                withAnnoField.get(factDslName).put(f.getAnnotation(DslName.class).value(),f);
            }
        }
    }


    /**
     * 指定された名前のDslNameアノテーションがついたfieldを返します。
     * <p>
     * キャッシュがあるとキャッシュから取得します。
     */
    public static Field getDslNameField(Class<?> clazz, String factDslName, String fieldDslName) {
        // Keyed by fact name, not class: whichever class first fills a fact's entry supplies its
        // fields, and a later class is scanned only when the requested name is missing.
        Map<String, Field> map = withAnnoField.get(factDslName);
        if (map == null || map.get(fieldDslName)==null) {
            withField(clazz, factDslName, fieldDslName);
            map = withAnnoField.get(factDslName);
        }

        Field f = map.get(fieldDslName);
        // Still missing after the scan means clazz has no such DslName field; the absence is not
        // remembered, so every later call rescans before throwing.
        if (f == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "「" + factDslName + "」 field:「" + fieldDslName + "」に対応するプラグインが見つかりませんでした。");
        }
        return f;
    }

    /**
     * 指定された名前のDslNameアノテーションがついたメソッドを返します。
     * キャッシュがあるとキャッシュから取得します。
     *
     * @param methodDslName
     *            呼び出し先のメソッド名
     */
    public static Method getDslNameMethod(Class<?> clazz, String factDslName, String methodDslName) {
        // Same lazy fill as getDslNameField, but over DslName methods, in the map that
        // getPostMethod also uses.
        Map<String, Method> map = withAnnoMethod.get(factDslName);
        if (map == null || map.get(methodDslName)==null) {
            createAnnoMethodMap(clazz,factDslName,methodDslName);
            map = withAnnoMethod.get(factDslName);
        }

        Method f = map.get(methodDslName);
        if (f == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "「" + factDslName + "」 method:「" + methodDslName + "」に対応するプラグインが見つかりませんでした。");
        }
        return f;
    }

    /**
     * Shares the class lock with the other fillers; keys already present, including a Post entry,
     * stay unless a DslName value equals them.
     */
    public static synchronized void createAnnoMethodMap(Class<?> clazz, String factDslName, String methodDslName) {
        Map<String, Method> map = withAnnoMethod.get(factDslName);
        if (map == null) {
            withAnnoMethod.put(factDslName, Maps.newConcurrentMap());
            map = withAnnoMethod.get(factDslName);
        }

        if (map.get(methodDslName)==null) {
            List<Method> methods = ClassUtil.getAnnotatedMethods(clazz,DslName.class);
            for (Method m : methods) {
                withAnnoMethod.get(factDslName).put(m.getAnnotation(DslName.class).value(),m);
            }
        }
    }
    /**
     * Reads the same per-fact map as getDslNameMethod but scans only Post methods on a miss, so it
     * finds a method only when methodDslName equals a key already there, which for Post methods is
     * Post.class.getName().
     */
    public static Method getPostMethod(Class<?> clazz, String factDslName, String methodDslName) {
        Map<String, Method> map = withAnnoMethod.get(factDslName);
        if (map == null || map.get(methodDslName)==null) {
            createPostMethodMap(clazz,factDslName,methodDslName);
            map = withAnnoMethod.get(factDslName);
        }

        Method f = map.get(methodDslName);
        if (f == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "「" + factDslName + "」 method:「" + methodDslName + "」に対応するプラグインが見つかりませんでした。");
        }
        return f;
    }

    public static synchronized void createPostMethodMap(Class<?> clazz, String factDslName, String methodDslName) {
        Map<String, Method> map = withAnnoMethod.get(factDslName);
        if (map == null) {
            withAnnoMethod.put(factDslName, Maps.newConcurrentMap());
            map = withAnnoMethod.get(factDslName);
        }

        if (map.get(methodDslName)==null) {
            // Postアノテーションのメソッドはアノテーションのクラス名をキーにして保持
            List<Method> postMethods = ClassUtil.getAnnotatedMethods(clazz,Post.class);
            for (Method m : postMethods) {
                // Every Post method goes to the same key, so with several the last one in the list
                // is kept.
                withAnnoMethod.get(factDslName).put(Post.class.getName(),m);
            }
        }
    }

    /**
     * clazz matters only on a miss. Example: a class annotated Function("str") with a
     * DslName("len") method is stored as "str.len", so only that full name finds it.
     */
    public static Method getFunctionMethod(Class<?> clazz,  String methodDslName) {
        Method ret = functionMethodMap.get(methodDslName);

        if (ret == null) {
            createAnnoFunctionMethodMap(clazz,methodDslName);
        }
        // Read again after the fill; it stays null when clazz has no Function annotation or no
        // method under that exact key.
        ret = functionMethodMap.get(methodDslName);
        if (ret == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, " method:「" + methodDslName + "」に対応するプラグインが見つかりませんでした。");
        }
        return ret;
    }

    public static synchronized void createAnnoFunctionMethodMap(Class<?> clazz, String methodDslName) {

        Method ret = functionMethodMap.get(methodDslName);
        if (ret == null) {

            Function func = ClassUtil.getAnnotation(clazz, Function.class);
            if (func != null) {
                // FunctionノーテーションのあるクラスのメソッドにDSL名のアノテーションがあるものを取得
                List<Method> methods = ClassUtil.getAnnotatedMethods(clazz,DslName.class);
                // アノテーションの値をキーにしてメソッドをマップに保持
                for (Method m : methods) {
                    // An empty Function value leaves names unprefixed; otherwise the key is the
                    // Function value, a dot, then the DslName value.
                    if (StringUtils.isEmpty(func.value())) {
                        functionMethodMap.put(m.getAnnotation(DslName.class).value(),m);
                    } else {
                        functionMethodMap.put(func.value() + "."+  m.getAnnotation(DslName.class).value(),m);
                    }
                }
            }
        }
    }

}
