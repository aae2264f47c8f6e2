/*
 * Builds and serves static lookup tables. They map DSL names, taken from annotations on the
 * classes in the calling thread's DSL model, to those classes, to their annotated fields and
 * methods, and to function methods. initFromDslModel fills the tables, and each getter fills them
 * on first use when its own table is empty. getField and getMethod look up first by class DSL name
 * and then by member DSL name, throwing StateEngineException when either level is missing. All
 * threads share the tables, and the initializer and getters synchronize on the class.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.DslName;
import jp.co.allatia.stateengine.annotation.Effector;
import jp.co.allatia.stateengine.annotation.Function;
import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.IllegaDatalPersister;
import jp.co.allatia.stateengine.annotation.Persister;
import jp.co.allatia.stateengine.annotation.Post;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.annotation.Read;
import jp.co.allatia.stateengine.annotation.Variant;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.exceptions.StateEngineException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class DslAnnotationProvider {

    private DslAnnotationProvider() {}


    /**
     * Maps each class DSL name to its class; a class registered under several names appears once
     * per name.
     */
    private static Map<String, Class<?>> withAnnoClass = Maps.newHashMap();

    /**
     * Maps a class DSL name to its field-name-to-field map; only classes with at least one DslName
     * field get an entry.
     */
    private static Map<String, Map<String, Field>> withAnnoField = Maps.newLinkedHashMap();
    private static Map<String, Class<?>> withServiceAnnoClass = Maps.newHashMap();



    /**
     * The inner key is either a method DSL name or the class name of the Get, Post, Put or Head
     * annotation.
     */
    private static Map<String, Map<String, Method>> withAnnoMethod = Maps.newHashMap();

    private static Map<String, Method> functionMethodMap = Maps.newHashMap();


    /**
     * This reads the thread-local DSL model and puts into the existing maps without clearing them,
     * so running it again overwrites equal keys but keeps the others.
     */
    public static synchronized void initFromDslModel() {


        Collection<Class<?>> clsList = ThreadLocalDslModel.getThreadInstance().getDsl().getWithAnnoClass().values();

        for (Class<?> clazz : clsList) {
            // The checks below reassign annoStr in order, so the last annotation present wins:
            // Read over IllegaDatalPersister over Persister over Variant over Effector over
            // DslName.
            String annoStr = null;
            DslName dslName = ClassUtil.getAnnotation(clazz,DslName.class);
            if (dslName != null) {
                annoStr = dslName.value();
            }
            Effector effector = ClassUtil.getAnnotation(clazz,Effector.class);
            if (effector != null) {
                annoStr = effector.value();
            }
            Variant variant = ClassUtil.getAnnotation(clazz,Variant.class);
            if (variant != null) {
                annoStr = variant.value();
            }
            Persister persister = ClassUtil.getAnnotation(clazz,Persister.class);
            if (persister != null) {
                annoStr = persister.value();
            }
            IllegaDatalPersister illegaDatalPersister = ClassUtil.getAnnotation(clazz,IllegaDatalPersister.class);
            if (illegaDatalPersister != null) {
                annoStr = IllegaDatalPersister.class.getName();
            }
            Read read = ClassUtil.getAnnotation(clazz, Read.class);
            if (read != null) {
                annoStr = read.value();
            }
            if (annoStr != null) {
                // カンマ区切りで複数のDSL名を指定できる
                String[] strs = annoStr.split(",");
                // The parts are not trimmed, so "a, b" registers both "a" and " b".
                for (String str : strs) {
                    withAnnoClass.put(str, clazz);
                    withField(clazz, str);
                    withMethod(clazz, str);
                }
            }
            // Function is checked on its own, so one class can be registered both under its
            // annoStr names and under its function name.
            Function func = ClassUtil.getAnnotation(clazz, Function.class);
            if (func != null) {
                withAnnoClass.put(func.value(), clazz);
                List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);
                for (Method m : methods) {
                    // With an empty function value the method name is used bare; otherwise a value
                    // of "math" and a method name of "max" give the key "math.max".
                    if (StringUtils.isEmpty(func.value())) {
                        functionMethodMap.put(m.getAnnotation(DslName.class).value(), m);
                    } else {
                        functionMethodMap.put(func.value() + "." + m.getAnnotation(DslName.class).value(), m);

                    }
                }
            }
        }
    }


    /**
     * The inner map is created only when annotated fields exist; with none, no entry is made and
     * getField reports the class as unknown.
     */
    private static void withField(Class<?> clazz, String clazzDslName) {
        List<Field> fields = ClassUtil.getAnnotatedFields(clazz, DslName.class);

        if (CollectionUtils.isNotEmpty(fields)) {
            withAnnoField.put(clazzDslName, Maps.newHashMap());
        }
        for (Field f : fields) {
            withAnnoField.get(clazzDslName).put(f.getAnnotation(DslName.class).value(), f);
        }

    }

    private static void withMethod(Class<?> clazz, String clazzDslName) {
        // Unlike withField, this creates an entry even when the class has no annotated methods.
        withAnnoMethod.put(clazzDslName, Maps.newHashMap());
        List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);

        for (Method m : methods) {
            withAnnoMethod.get(clazzDslName).put(m.getAnnotation(DslName.class).value(), m);
        }

        List<Method> getMethods = ClassUtil.getAnnotatedMethods(clazz, Get.class);

        // Verb methods are keyed by the annotation's class name, so each class keeps one method
        // per verb, and a later one in the list replaces an earlier one.
        for (Method m : getMethods) {
            withAnnoMethod.get(clazzDslName).put(Get.class.getName(), m);

        }
        List<Method> postMethods = ClassUtil.getAnnotatedMethods(clazz, Post.class);

        for (Method m : postMethods) {
            withAnnoMethod.get(clazzDslName).put(Post.class.getName(), m);

        }

        List<Method> putMethods = ClassUtil.getAnnotatedMethods(clazz, Put.class);

        for (Method m : putMethods) {
            withAnnoMethod.get(clazzDslName).put(Put.class.getName(), m);

        }

        List<Method> headMethods = ClassUtil.getAnnotatedMethods(clazz, Head.class);

        for (Method m : headMethods) {
            withAnnoMethod.get(clazzDslName).put(Head.class.getName(), m);

        }

    }




    public static synchronized Map<String, Class<?>> getWithAnnoClass() {
        // Emptiness is the only sign of initialization, so if the model yields nothing for this
        // table, every call rebuilds.
        if (MapUtils.isEmpty(withAnnoClass)) {
            initFromDslModel();
        }
        return withAnnoClass;
    }

    public static synchronized Map<String, Map<String, Field>> getWithAnnoField() {
        if (MapUtils.isEmpty(withAnnoField)) {
            initFromDslModel();
        }
        return withAnnoField;
    }

    public static synchronized Map<String, Map<String, Method>> getWithAnnoMethod() {
        if (MapUtils.isEmpty(withAnnoMethod)) {
            initFromDslModel();
        }
        return withAnnoMethod;
    }

    public static synchronized Map<String, Class<?>> getWithServiceAnnoClass() {
        if (MapUtils.isEmpty(withServiceAnnoClass)) {
            initFromDslModel();
        }
        return withServiceAnnoClass;
    }

    public static synchronized Map<String, Method> getFunctionMethodMap() {
        if (MapUtils.isEmpty(functionMethodMap)) {
            initFromDslModel();
        }
        return functionMethodMap;
    }


    /**
     * クラスからアノテーションの文字列を取得する
     * @param clazz
     */
    public static String getDslNameFromClass(Class<?> clazz) {
        // This neither synchronizes nor initializes lazily, so it finds classes only after a table
        // has been built. For a class with several names, the name returned depends on HashMap
        // iteration order.
        for (Map.Entry<String, Class<?>> entry: withAnnoClass.entrySet() ) {
            if(entry.getValue().equals(clazz))
                return entry.getKey();
        }
        throw new IllegalArgumentException(clazz.getName());
    }

    public static Field getField(String factDslName, String fieldDslName) {
        Map<String,Field> map = getWithAnnoField().get(factDslName);
        if (map == null) {
            throw new StateEngineException("Annonation情報存在しない fact：" + factDslName);
        }
        Field f = map.get(fieldDslName);
        if (f == null) {
            throw new StateEngineException("Annonation情報存在しない fact：" + factDslName + " field:" + fieldDslName );
        }
        return f;
    }

    /**
     * methodDslName may also be a verb annotation class name, such as Get.class.getName(), to
     * fetch that verb's method.
     */
    public static Method getMethod(String factDslName, String methodDslName) {
        Map<String,Method> map = getWithAnnoMethod().get(factDslName);
        if (map == null) {
            throw new StateEngineException("Annonation情報存在しない fact：" + factDslName);
        }
        Method f = map.get(methodDslName);
        if (f == null) {
            throw new StateEngineException("Annonation情報存在しない fact：" + factDslName + " method:" + methodDslName );
        }
        return f;
    }


}
