/*
 * Caches reflective lookups of plugin members in three static concurrent maps. Field and method
 * maps are keyed by fact DSL name, then by DslName value; function methods are keyed by their DSL
 * name alone or prefixed with the Function name. Each getter reads without locking, calls a
 * synchronized builder on a miss, and reads again. The builders re-check the map under the lock,
 * so each entry is built once. A name still absent after building raises StateEngineException.
 * Entries are keyed by name, not class, so the first class passed for a fact name decides its
 * cached entry.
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
import jp.co.allatia.stateengine.exceptions.StateEngineException;

import org.apache.commons.lang.StringUtils;

public class MethodHolder {

	private MethodHolder() {
	}

	/**
	 * Inner maps are keyed by DslName value; if two fields share a value, the later one in the
	 * list overwrites the earlier.
	 */
	private static Map<String, Map<String, Field>> withAnnoField = Maps.newConcurrentMap();

	private static Map<String, Map<String, Method>> withAnnoMethod = Maps.newConcurrentMap();

	private static Map<String, Method> functionMethodMap = Maps.newConcurrentMap();


	/**
	 * Synchronized so only one thread fills an entry; the map is published only once it is
	 * filled, so a concurrent reader outside this lock never sees it partly filled.
	 */
	private synchronized static void withField(Class<?> clazz, String factDslName) {
		// Re-checks under the lock because another thread may have filled the entry between a
		// getter's unlocked read and this call.
		Map<String, Field> map = withAnnoField.get(factDslName);
		if (map == null) {
			map = Maps.newHashMap();
			List<Field> fields = ClassUtil.getAnnotatedFields(clazz, DslName.class);
			for (Field f : fields) {
				map.put(f.getAnnotation(DslName.class).value(), f);
			}
			withAnnoField.put(factDslName, map);
		}
	}

	public static Field getDslNameField(Class<?> clazz, String factDslName, String fieldDslName) {
		Map<String, Field> map = withAnnoField.get(factDslName);
		if (map == null) {
			withField(clazz, factDslName);
			map = withAnnoField.get(factDslName);
		}
		// Any field name missing from the class's DslName fields fails here with
		// StateEngineException rather than returning null.
		Field f = map.get(fieldDslName);
		if (f == null) {
			throw new StateEngineException(
					"「" + factDslName + "」 field:「" + fieldDslName + "」に対応するプラグインが見つかりませんでした。");
		}
		return f;
	}

	public static Method getDslNameMethod(Class<?> clazz, String factDslName, String methodDslName) {
		Map<String, Method> map = withAnnoMethod.get(factDslName);
		if (map == null) {
			createAnnoMethodMap(clazz, factDslName);
			map = withAnnoMethod.get(factDslName);
		}
		Method f = map.get(methodDslName);
		if (f == null) {
			throw new StateEngineException(
					"「" + factDslName + "」 method:「" + methodDslName + "」に対応するプラグインが見つかりませんでした。");
		}
		return f;
	}

	/**
	 * Shares withAnnoMethod with createPostMethodMap; whichever runs first for a fact name fills
	 * its entry with both the DSL methods and the post method.
	 */
	public synchronized static void createAnnoMethodMap(Class<?> clazz, String factDslName) {

		Map<String, Method> map = withAnnoMethod.get(factDslName);
		if (map == null) {
			map = Maps.newConcurrentMap();
			List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);
			for (Method m : methods) {
				map.put(m.getAnnotation(DslName.class).value(), m);
			}
			for (Method m : ClassUtil.getAnnotatedMethods(clazz, Post.class)) {
				// Every @Post method is stored under the single key Post.class.getName(), so with
				// several only the last one listed remains.
				map.put(Post.class.getName(), m);
			}
			withAnnoMethod.put(factDslName, map);
		}
	}

	/**
	 * Reads the same map as getDslNameMethod; passing Post.class.getName() as methodDslName
	 * returns the stored post method.
	 */
	public static Method getPostMethod(Class<?> clazz, String factDslName, String methodDslName) {
		Map<String, Method> map = withAnnoMethod.get(factDslName);
		if (map == null) {
			createPostMethodMap(clazz, factDslName);
			map = withAnnoMethod.get(factDslName);
		}
		Method f = map.get(methodDslName);
		if (f == null) {
			throw new StateEngineException(
					"「" + factDslName + "」 method:「" + methodDslName + "」に対応するプラグインが見つかりませんでした。");
		}
		return f;
	}


	/**
	 * Builds exactly the same entry as createAnnoMethodMap, so it does not matter which of the two
	 * fills a fact name first.
	 */
	public synchronized static void createPostMethodMap(Class<?> clazz, String factDslName) {

		Map<String, Method> map = withAnnoMethod.get(factDslName);
		if (map == null) {
			map = Maps.newConcurrentMap();
			for (Method m : ClassUtil.getAnnotatedMethods(clazz, DslName.class)) {
				map.put(m.getAnnotation(DslName.class).value(), m);
			}
			List<Method> postMethods = ClassUtil.getAnnotatedMethods(clazz, Post.class);
			for (Method m : postMethods) {
				map.put(Post.class.getName(), m);
			}
			withAnnoMethod.put(factDslName, map);
		}
	}

	/**
	 * ret is read again after building, whether or not this call did the building.
	 */
	public static Method getFunctionMethod(Class<?> clazz,String methodDslName) {
		Method ret = functionMethodMap.get(methodDslName);
		if(ret==null) {
			createAnnoFunctionMethodMap(clazz,methodDslName);
		}
		ret = functionMethodMap.get(methodDslName);
		// Reached when the class has no @Function annotation, since the builder then returns
		// early, or when no method has this name.
		if (ret == null) {
			throw new StateEngineException(" method:「" + methodDslName + "」に対応するプラグインが見つかりませんでした。");
		}
		return ret;
	}

	public synchronized static void createAnnoFunctionMethodMap(Class<?> clazz,String methodDslName) {
		Method ret = functionMethodMap.get(methodDslName);
		if(ret==null) {
			Function func = ClassUtil.getAnnotation(clazz, Function.class);
			if (func == null) {
				return;
			}
			List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);
			for (Method m : methods) {
				//Functionの名前が省略された場合はメソッド名のみで登録する
				if(StringUtils.isEmpty(func.value())) {
					functionMethodMap.put(m.getAnnotation(DslName.class).value(), m);
				}else {
					functionMethodMap.put(func.value()+"."+m.getAnnotation(DslName.class).value(), m);
				}

			}
		}
	}
}
