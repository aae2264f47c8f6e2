/*
 * Builds, once when the class loads, registries of plugin classes, their annotated fields and
 * methods, and DSL function methods by scanning packages for annotations. Other code reads them
 * through the static getters and through getField and getMethod. The package lists come from
 * package.properties under DslModelBuilder.confPath plus two fixed packages. A failure to list
 * classes or a duplicate function name throws DslParserException during class initialisation,
 * which makes the class unusable afterwards.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.DslName;
import jp.co.allatia.stateengine.annotation.Effector;
import jp.co.allatia.stateengine.annotation.Function;
import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Post;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.annotation.Read;
import jp.co.allatia.stateengine.annotation.Variant;
import jp.co.allatia.stateengine.builders.DslModelBuilder;
import jp.co.allatia.stateengine.exceptions.DslParserException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DslAnnotationUtils {

	private DslAnnotationUtils() {
		// noop
	}

	/**
	 * 特定のプラグイン用パッケージ
	 */
	private static final String FUNC_PACKAGE = "jp.co.allatia.stateengine.function";

	/**
	 * 特定のプラグイン用パッケージ
	 */
	private static final String PERSIST_PACKAGE = "jp.co.allatia.stateengine.persist";

	/**
	 * Maps a DSL name to its plugin class; scan's first loop fills it from DslName, Effector,
	 * Variant and Read values, and its second loop from Function values.
	 */
	private static Map<String, Class<?>> withAnnoClass = Maps.newHashMap();

	/**
	 * Maps a DSL class name to a map from field DSL name to Field; only classes with at least one
	 * DslName field get an entry.
	 */
	private static Map<String, Map<String, Field>> withAnnoField = Maps.newLinkedHashMap();

	private static Map<String, Class<?>> withServiceAnnoClass = Maps.newHashMap();

	/**
	 * Maps a DSL class name to its methods, keyed by each method's DslName value or, for Get,
	 * Post, Put and Head methods, by the annotation's class name.
	 */
	private static Map<String, Map<String, Method>> withAnnoMethod = Maps.newHashMap();

	/**
	 * Maps a function key to its Method: the bare DslName value when the Function value is empty,
	 * otherwise "functionValue.methodName".
	 */
	private static Map<String, Method> functionMethodMap = Maps.newHashMap();

	// パッケージ定義
	private static Map<String, String> proMap = ParserPropertiesUtils.load(DslModelBuilder.confPath + File.separator + "package.properties");
	static {
		// Runs after proMap is set because static initialisers execute in text order; moving
		// proMap below this block would leave it null when scan reads it.
		scan();
	}

	private static void scan() {
		for (String pack : getScanPackages()) {
			List<Class<?>> clsList = null;

			try {
				clsList = ClassUtil.getClasses(pack);
			} catch (ClassNotFoundException | IOException e1) {
				throw new DslParserException("class 取得失敗", e1);
			}

			for (final Class<?> clazz : clsList) {
				// When a class carries several of these annotations, the last one checked wins:
				// Read over Variant over Effector over DslName.
				String annoStr = null;
				// DslNameアノテーションの付いている場合取得
				final DslName dslName = ClassUtil.getAnnotation(clazz, DslName.class);
				if (dslName != null) {
					annoStr = dslName.value();
				}
				final Effector effector = ClassUtil.getAnnotation(clazz, Effector.class);
				if (effector != null) {
					annoStr = effector.value();
				}

				final Variant variant = ClassUtil.getAnnotation(clazz, Variant.class);
				if (variant != null) {
					annoStr = variant.value();
				}

				final Read read = ClassUtil.getAnnotation(clazz, Read.class);
				if (read != null) {
					annoStr = read.value();
				}

				if (annoStr != null) {
					// A comma-separated value registers the class under each name, so "a,b" yields
					// keys "a" and "b", each with its own field and method maps. A name seen again
					// is overwritten by the later class, so the package order decides which class
					// wins.
					String[] strs = annoStr.split(",");
					for (String str : strs) {
						withAnnoClass.put(str, clazz);
						// フィールドを収集する
						withField(clazz, str);
						// メソッドを収集する
						withMethod(clazz, str);
					}
				}
			}
		}
		for (String pack : getFunctionPackage()) {

			List<Class<?>> clsList = null;

			try {
				clsList = ClassUtil.getClasses(pack);
			} catch (ClassNotFoundException | IOException e1) {
				throw new DslParserException("class 取得失敗", e1);
			}

			for (final Class<?> clazz : clsList) {

				final Function func = ClassUtil.getAnnotation(clazz, Function.class);
				if (func != null) {
					// Function classes also go into withAnnoClass, keyed by the Function value,
					// which may be empty.
					withAnnoClass.put(func.value(), clazz);
					List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);
					for (Method m : methods) {
						// Here a duplicate key across all function classes throws instead of
						// overwriting, unlike the plugin registries above.
						if (StringUtils.isEmpty(func.value())) {
							if(functionMethodMap.containsKey(m.getAnnotation(DslName.class).value())) {
								throw new DslParserException("ファクション「" + m.getAnnotation(DslName.class).value() + "」が重複定義されています。");
							}
							functionMethodMap.put(m.getAnnotation(DslName.class).value(), m);
						} else {
							if (functionMethodMap.containsKey(func.value()+"."+m.getAnnotation(DslName.class).value())) {
								throw new DslParserException("ファクション「" + func.value()+"."+m.getAnnotation(DslName.class).value() + "」が重複定義されています。");
							}
							functionMethodMap.put(func.value()+"."+m.getAnnotation(DslName.class).value(), m);
						}

					}
				}
			}
		}

	}

	/**
	 * ・分析対象のパッケージを指定可能
	 *
	 * @return
	 */
	private static String[] getFunctionPackage() {
		// A missing property gives a null array, and ArrayUtils.add then builds a one-element
		// array, so the built-in function package is always scanned.
		String[] r = StringUtils.split(proMap.get("FUNCTION_PACKAGE"), ",");
		r = (String[]) ArrayUtils.add(r, FUNC_PACKAGE);
		return r;
	}

	/**
	 * ・分析対象のパッケージを指定可能
	 *
	 * @return
	 */
	private static String[] getScanPackages() {
		// The order is the variant packages, then the EFFECOTR_PACKAGE packages, the fixed persist
		// package, then the read packages. ArrayUtils.addAll passes over null arrays, so missing
		// keys are simply left out, and later packages win on duplicate names.
		String[] r = StringUtils.split(proMap.get("VARIANT_PACKAGE"), ",");
		r = (String[]) ArrayUtils.addAll(r, StringUtils.split(proMap.get("EFFECOTR_PACKAGE"), ","));
		r = (String[]) ArrayUtils.add(r, PERSIST_PACKAGE);
		r = (String[]) ArrayUtils.addAll(r, StringUtils.split(proMap.get("READ_PACKAGE"), ","));
		return r;
	}

	/**
	 * フィールドマップを作成
	 *
	 * @param clazz
	 * @param clazzDslName
	 */
	private static void withField(final Class<?> clazz, final String clazzDslName) {
		final List<Field> fields = ClassUtil.getAnnotatedFields(clazz, DslName.class);
		// The inner map is created only when the class has DslName fields, so a class without them
		// has no entry here and getField reports no plugin for it.
		if (CollectionUtils.isNotEmpty(fields)) {
			withAnnoField.put(clazzDslName, Maps.newHashMap());
		}
		for (final Field f : fields) {
			withAnnoField.get(clazzDslName).put(f.getAnnotation(DslName.class).value(), f);
		}
	}

	/**
	 * メソッドマップを作成
	 *
	 * @param clazz
	 * @param clazzDslName
	 */
	private static void withMethod(final Class<?> clazz, final String clazzDslName) {
		// Always creates a fresh inner map, so registering a second class under the same DSL name
		// replaces the first class's methods entirely.
		withAnnoMethod.put(clazzDslName, Maps.newHashMap());

		List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);
		for (Method m : methods) {
			withAnnoMethod.get(clazzDslName).put(m.getAnnotation(DslName.class).value(), m);
		}
		List<Method> getMethods = ClassUtil.getAnnotatedMethods(clazz, Get.class);
		for (Method m : getMethods) {
			// Keyed by the annotation's class name, so only one Get method per class is kept; if
			// several carry it, the last in the list wins.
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
	public static Map<String, Class<?>> getWithAnnoClass() {
		return withAnnoClass;
	}

	public static Map<String, Map<String, Field>> getWithAnnoField() {
		return withAnnoField;
	}

	public static Map<String, Map<String, Method>> getWithAnnoMethod() {
		return withAnnoMethod;
	}

	public static Map<String, Class<?>> getWithServiceAnnoClass() {
		return withServiceAnnoClass;
	}

	public static Map<String, Method> getFunctionMethodMap() {
		return functionMethodMap;
	}

	/**
	 * Linear search over withAnnoClass. For a class registered under several names, which name is
	 * returned depends on HashMap iteration order. An unregistered class throws
	 * IllegalArgumentException carrying its name.
	 */
	public static String getDslNameFromClass(final Class<?> clazz) {
		for (Map.Entry<String, Class<?>> entry : withAnnoClass.entrySet()) {
			if (entry.getValue().equals(clazz)) {
				return entry.getKey();
			}
		}
		throw new IllegalArgumentException(clazz.getName());
	}


	public static Field getField(final String factDslName, final String fieldDslName) {
		// Two-level lookup: an unknown plugin name and an unknown field name each throw
		// DslParserException, with different messages.
		Map<String, Field> map = getWithAnnoField().get(factDslName);
		if (map == null) {
			throw new DslParserException("「" + factDslName + "」に対応するプラグインが見つかりませんでした。");
		}
		Field f = map.get(fieldDslName);
		if (f == null) {
			throw new DslParserException(
					"「フィールドに" + factDslName + "」の呼び出し「" + fieldDslName + "」に対応するフィールドが「" + getWithAnnoClass().get(factDslName).getSimpleName() + "」に見つかりませんでした。");
		}
		return f;
	}

	public static Method getMethod(final String factDslName, final String methodDslName) {
		Map<String, Method> map = getWithAnnoMethod().get(factDslName);
		if (map == null) {
			throw new DslParserException("「" + factDslName + "」に対応するプラグインが見つかりませんでした。");
		}
		// For the Get, Post, Put and Head hooks the caller passes the annotation's class name,
		// such as Get.class.getName(), as methodDslName.
		Method f = map.get(methodDslName);
		if (f == null) {
			throw new DslParserException("「" + factDslName + "」の呼び出し「" + methodDslName + "」に対応するメソッドが「" + getWithAnnoClass().get(factDslName).getSimpleName()
					+ "」に見つかりませんでした。");
		}
		return f;
	}

}
