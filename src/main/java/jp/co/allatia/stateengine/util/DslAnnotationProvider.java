/*
 * Builds static lookup tables from the annotated classes of the current thread's DSL model: DSL
 * name to class, to DslName fields, to DslName and HTTP-annotated methods, and function names to
 * methods. initFromDslModel fills the tables, and each synchronized getter runs it first when its
 * own table is empty. getField and getMethod resolve names through those getters and throw
 * StateEngineException when a name is unknown. The tables are static, so every thread sees the
 * same contents.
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
import jp.co.allatia.stateengine.annotation.Variant;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.exceptions.StateEngineException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 *	DSLアノテーションからの情報をトップレベルで提供するためのクラス。<br>
 *	このクラス自身はどこからもnewされない。<br>
 */
public class DslAnnotationProvider {

	/**
	 * コンストラクタ。
	 */
	private DslAnnotationProvider() {
		
	}

	/**
	 * Dsl名からフィールドのアノテーション設定のあるクラス。
	 */
	private static Map<String, Class<?>> withAnnoClass = Maps.newHashMap();

	/**
	 * クラスDSL名から
	 * フィールドDSL名からフィールドのアノテーション設定へのマップ。
	 */
	private static Map<String, Map<String, Field>> withAnnoField = Maps.newLinkedHashMap();
	
	/**
	 * Dsl名からサービスアノテーションのあるクラス。
	 */
	private static Map<String, Class<?>> withServiceAnnoClass = Maps.newHashMap();
	
	/**
	 * クラスDSL名から、メソッドDSL名（またはHTTPアノテーション名）からメソッドへのマップ。
	 */
	private static Map<String, Map<String, Method>> withAnnoMethod = Maps.newHashMap();
	
	/**
	 * ファンクション。
	 */
	private static Map<String, Method> functionMethodMap = Maps.newHashMap();
	
	/**
	 *	DSLアノテーションからの情報を初期化する。<br>
	 */
	public static synchronized void initFromDslModel() {
		//DSLモデルに対して評価を行う
		//アノテーションフィールド情報を収集

		//アノテーションがあるクラスのfield、メソッドを収集
		Collection<Class<?>> clsList = ThreadLocalDslModel.getThreadInstance().getDsl().getWithAnnoClass().values();
		// Each class gets one name string, and the checks run in order so a later annotation wins,
		// e.g. a class with both Effector("e") and Persister("p") is registered as "p".
		for (Class<?> clazz: clsList) {
			//Dslアノテーション
			String annoStr = null;
			DslName dslName = ClassUtil.getAnnotation(clazz, DslName.class);
			if (dslName != null) {
				annoStr = dslName.value();
			}

			//Effectorアノテーション
			Effector effector = ClassUtil.getAnnotation(clazz, Effector.class);
			if(effector != null) {
				annoStr = effector.value();
			}

			//Variantアノテーション
			Variant variant = ClassUtil.getAnnotation(clazz, Variant.class);
			if (variant != null) {
				annoStr = variant.value();
			}



			//Persister、
			//IllegaDalPersister
			Persister persister = ClassUtil.getAnnotation(clazz, Persister.class);
			if (persister != null) {
				annoStr = persister.value();
			}
			IllegaDatalPersister illegaDatalPersister = ClassUtil.getAnnotation(clazz, IllegaDatalPersister.class);
			if (illegaDatalPersister != null) {
				// An IllegaDatalPersister class is keyed by the annotation's fully qualified class
				// name, since the annotation carries no value.
				annoStr = IllegaDatalPersister.class.getName();
			}

			//withAnnoClassに登録（カンマ区切りで複数のDSL名を登録）
			if (annoStr != null) {
				// A value "a,b" registers the class under both "a" and "b"; parts are not trimmed,
				// so "a, b" yields the key " b".
				String[] strs = annoStr.split(",");
				for (String str: strs) {
					// A name already present is overwritten, so the last class scanned with that
					// name wins.
					withAnnoClass.put(str, clazz);
					//Dsl名から、そのクラスのフィールドへのマップを設定
					withField(clazz, str);
					//Dsl名から、そのクラスのメソッドへのマップを設定
					withMethod(clazz, str);
				}
			}


			//Functionクラスアノテーション
			Function func = ClassUtil.getAnnotation(clazz, Function.class);
			// Function classes are registered independently of annoStr, and this put can replace
			// an entry made above under the same name.
			if(func != null){
				withAnnoClass.put(func.value(), clazz);
				List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);
				for(Method m : methods){
					//DSL名が未設定の場合は、メソッドネームのみ
					if(StringUtils.isEmpty(func.value())){
						functionMethodMap.put(m.getAnnotation(DslName.class).value(), m);
					}
					else{
						functionMethodMap.put(func.value() + "." + m.getAnnotation(DslName.class).value(), m);
					}
				}
			}
		}
	}

	/**
	 *	Dsl名から、そのクラスのフィールドへのアノテーションマップを設定。<br>
	 *	@param clazz フィールドを保持しているクラス。
	 *	@param clazzDslName クラスのDSL名
	 */
	private static void withField(Class<?> clazz, String clazzDslName) {
		//アノテーションのついたフィールドを収集
		List<Field> fields = ClassUtil.getAnnotatedFields(clazz, DslName.class);
		// The map is created only when the class has DslName fields, so a class without any has no
		// entry and getField throws for it; an existing map for the same name is replaced, not
		// merged.
		if (CollectionUtils.isNotEmpty(fields)) {
			withAnnoField.put(clazzDslName, Maps.newHashMap());
		}
		for (Field f: fields) {
			withAnnoField.get(clazzDslName).put(f.getAnnotation(DslName.class).value(), f);
		}
	}
	
	/**
	 *	Dsl名から、そのクラスのメソッドへのアノテーションマップを設定。<br>
	 *	@param clazz メソッドを保持しているクラス。
	 *	@param clazzDslName クラスのDSL名
	 */
	private static void withMethod(Class<?> clazz, String clazzDslName) {
		// Unlike withField, a map is always created here, replacing any earlier one for this name.
		withAnnoMethod.put(clazzDslName, Maps.newHashMap());
		
		List<Method> methods = ClassUtil.getAnnotatedMethods(clazz, DslName.class);
		for (Method m: methods) {
			withAnnoMethod.get(clazzDslName).put(m.getAnnotation(DslName.class).value(), m);
		}
		
		// HTTP handlers are keyed by the annotation's class name, e.g. Get.class.getName(); with
		// several Get methods only the last in the list stays.
		List<Method> getMethods = ClassUtil.getAnnotatedMethods(clazz, Get.class);
		for (Method m: getMethods) {
			withAnnoMethod.get(clazzDslName).put(Get.class.getName(), m);
		}
		
		List<Method> postMethods = ClassUtil.getAnnotatedMethods(clazz, Post.class);
		for (Method m: postMethods) {
			withAnnoMethod.get(clazzDslName).put(Post.class.getName(), m);
		}
		
		List<Method> putMethods = ClassUtil.getAnnotatedMethods(clazz, Put.class);
		for (Method m: putMethods) {
			withAnnoMethod.get(clazzDslName).put(Put.class.getName(), m);
		}
		
		List<Method> headMethods = ClassUtil.getAnnotatedMethods(clazz, Head.class);
		for (Method m: headMethods) {
			withAnnoMethod.get(clazzDslName).put(Head.class.getName(), m);
		}
	}
	
	/**
	 *	Getter for withAnnoClass<br>
	 *	@return the withAnnoClass
	 */
	public static synchronized Map<String, Class<?>> getWithAnnoClass() {
		// Lazy initialisation: an empty map triggers a full rescan. initFromDslModel adds to all
		// maps again; the getters and initFromDslModel share the class lock.
		if (MapUtils.isEmpty(withAnnoClass)) {
			initFromDslModel();
		}
		return withAnnoClass;
	}
	
	/**
	 *	Getter for withAnnoField<br>
	 *	@return the withAnnoField
	 */
	public static synchronized Map<String, Map<String, Field>> getWithAnnoField() {
		// Checks only its own map, so a model whose classes have no DslName fields leaves it empty
		// and every call rescans.
		if (MapUtils.isEmpty(withAnnoField)) {
			initFromDslModel();
		}
		return withAnnoField;
	}
	

	/**
	 *	Getter for withAnnoMethod<br>
	 *	@return the withAnnoMethod
	 */
	public static synchronized Map<String, Map<String, Method>> getWithAnnoMethod() {
		// A map is added per registered name even without methods, so this is empty only when no
		// class produced a name from DslName, Effector, Variant, Persister or
		// IllegaDatalPersister.
		if (MapUtils.isEmpty(withAnnoMethod)) {
			initFromDslModel();
		}
		return withAnnoMethod;
	}

	/**
	 *	Getter for withServiceAnnoClass<br>
	 *	@return the withServiceAnnoClass
	 */
	public static synchronized Map<String, Class<?>> getWithServiceAnnoClass() {
		if (MapUtils.isEmpty(withServiceAnnoClass)) {
			initFromDslModel();
		}
		return withServiceAnnoClass;
	}
	
	/**
	 *	FunctionMethodMap<br>
	 *	@return the functionMethodMap
	 */
	public static synchronized Map<String, Method> getFunctionMethodMap() {
		if(MapUtils.isEmpty(functionMethodMap)) {
			initFromDslModel();
		}
		return functionMethodMap;
	}

	/**
	 *	クラスからDSL名を取り出す。<br>
	 *	@param clazz クラス(DslModelに表現されるクラスが条件)
	 *	@return クラスにつけられたDslName
	 */
	public static String getDslNameFromClass(Class<?> clazz) {
		// Does not initialise the tables or take the lock; it scans linearly, and when several
		// names map to the same class, as with "a,b", which name is returned depends on HashMap
		// iteration order.
		for (Map.Entry<String, Class<?>> entry: withAnnoClass.entrySet()) {
			if (entry.getValue().equals(clazz)) {
				return entry.getKey();
			}
		}
		// Also thrown when the tables have not been filled yet.
		throw new IllegalArgumentException(clazz.getName());
	}

	/**
	 *	取得するエフェクターのフィールドオブジェクトを返す
	 * @param factDslName　エフェクターのDSL名。
	 * @param fieldDslName 取得フィールドのDSL名
	 * @return　パラメータのDSL名をもつフィールドオブジェクトを返す
	 */
	public static Field getField(String factDslName, String fieldDslName) {
		//まず、ファクトのDSL名について、アノテーションが設定されているフィールドのマップを取得
		Map<String, Field> map = DslAnnotationProvider.getWithAnnoField().get(factDslName);

		//ファクトのアノテーション情報が存在していなかった場合
		if (map == null) {
			// Reached when the fact name is unknown or its class has no DslName fields.
			throw new StateEngineException("Annonation情報存在しない fact：" + factDslName);
		}
		//パラメータで設定するフィールド情報を取得
		Field f = map.get(fieldDslName);

		//フィールドアノテーションが存在していなかった場合
		if (f == null) {
			throw new StateEngineException("Annonation情報存在しない fact：" + factDslName + " field:" + fieldDslName);
		}
		//フィールド情報を返す
		return f;
	}
	
	/**
	 * エフェクターのメソッドを返す
	 * @param factDslName　エフェクターのDSL名。
	 * @param methodDslName メソッドのDSL名
	 * @return メソッド
	 */
	public static Method getMethod(String factDslName, String methodDslName) {
		// methodDslName is either a DslName value or an HTTP annotation class name such as
		// Get.class.getName().
		Map<String, Method> map = DslAnnotationProvider.getWithAnnoMethod().get(factDslName);
		
		//ファクトのアノテーション情報が存在していなかった場合
		if (map == null) {
			throw new StateEngineException("Annonation情報存在しない fact：" + factDslName);
		}
		//パラメータで指定するメソッド情報を取得
		Method f = map.get(methodDslName);

		//メソッドアノテーションが存在していなかった場合
		if (f == null) {
			throw new StateEngineException("Annonation情報存在しない fact：" + factDslName + " method:" + methodDslName);
		}
		//メソッド情報を返す
		return f;
		
	}
}
