/*
 * Runs a configured effector by reflection. `execute` creates a new instance of the configured
 * class and sets its fields from evaluated inferences, converting numeric and date values to each
 * field's type. It then invokes the method that `MethodHolder.getPostMethod` resolves from the
 * class, the id and the method DSL name. Because each call builds its own instance, field values
 * do not carry over between calls. `createRealField` repeats the same evaluation and conversion,
 * but returns the values in a map instead of setting them on an instance.
 */
package jp.co.allatia.stateengine.model.datom.effector;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Effector;
import jp.co.allatia.stateengine.util.MethodHolder;
import jp.co.allatia.stateengine.util.NumberUtils;
import jp.co.allatia.stateengine.util.ReflectUtils;
import jp.co.allatia.stateengine.util.TypeUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * エフェクタ処理
 * </p>
 * エフェクタを実行します。
 *
 */
public class CommonEffector implements Effector<CallContext<Object>> {

	private static final Logger log = LoggerFactory.getLogger(CommonEffector.class);

	private static final long serialVersionUID = -6923455157919281151L;

	/** エフェクタID。Effectorエレメントのid属性。 */
	protected String id;

	/** エフェクタのクラス。Effectorエレメントのクラス属性。 */
	protected Class<?> clazz;

	/**
	 * Method name as written in the DSL; together with `clazz` and `id` it selects the method in
	 * `getMethod`.
	 */
	protected String methodDslName;

	/**
	 * エフェクタのフィールド定義リスト。Effectorエレメント属性のMap。Keyがフィールド名、Valueがフィールドの初期値。
	 */
	protected Map<String, Inference> fieldValue;


	/**
	 * <p>
	 * コンストラクタ。
	 * </p>
	 * エフェクタのId,クラス,フィールド定義リストを引数のオブジェクトの値で初期化します。
	 *
	 * @param id
	 *          エフェクタID
	 * @param clazz
	 *          エフェクタのクラス
	 * @param fieldValue
	 *          フィールド定義リスト。Keyがフィールド名、Valueがフィールドの初期値。
	 */
	public CommonEffector(String id, Class<?> clazz, String methodDslName, Map<String, Inference> fieldValue) {
		this.id = id;
		this.clazz = clazz;
		this.methodDslName = methodDslName;
		this.fieldValue = fieldValue;
	}

	/**
	 * <p>
	 * エフェクタ処理実行
	 * </p>
	 * エフェクタを実行します。 エフェクタのフィールド定義に記載された内容に即して、フィールドを初期化し、 エフェクタを実行します。
	 *
	 * @param context
	 *          コンテキスト
	 * @return エフェクタメソッドの戻り値
	 */
	public Object execute(CallContext<Object> context) {

		if (log.isDebugEnabled()) {
			log.debug("    " + "エフェクタ評価します。エフェクタ:「" + id + "」");
		}

		// The instance is fully populated before invocation. The method is looked up again on
		// every call, and null is passed as the third argument to `ReflectUtils.invoke`.
		Object ret = ReflectUtils.invoke(this.getMethod(), getObjectWithFieldValue(context), null);

		if (log.isDebugEnabled()) {
			log.debug("    " + "エフェクタ評価終了しました。エフェクタ:「" + id + "」");
		}

		return ret;

	}

	/**
	 * <p>
	 * フィールド初期値が設定されたEffectorのインスタンスを取得します。
	 * </p>
	 * エフェクタのFieldValue要素が未定義の場合はインスタンスのみを返します。
	 *
	 * @param context
	 *          コンテキスト
	 * @return Effectorのインスタンス
	 */
	public Object getObjectWithFieldValue(CallContext<Object> context) {

		// A new instance is created on every call. When `fieldValue` is null, that bare instance
		// is returned.
		Object o = ReflectUtils.newInstance(clazz);
		if (fieldValue != null) {

			for (Map.Entry<String, Inference> entry : fieldValue.entrySet()) {
				// The map key is a DSL field name, resolved to a real `Field` through
				// `MethodHolder` using the class and effector id.
				Field field = MethodHolder.getDslNameField(clazz, id, entry.getKey());
				if (log.isTraceEnabled()) {
					log.trace("フィールド：「" + field.getName() + "」 型：" + field.getType().getSimpleName());
				}
				Object value;

				value = entry.getValue().execute(context);

				// A null result skips the assignment, so the field keeps whatever value the
				// constructor left. The skip is only visible in debug logs.
				if (value != null) {

					if (log.isTraceEnabled()) {
						log.trace("フィールド値：" + value);
					}
					// フィールドの型と値の型が違う場合はフィールドの型に合わせる。
					if (field.getType() != value.getClass()) {
						// Conversion happens only when both types are numeric (boxed or primitive)
						// or both are date classes. For example, an `Integer` 5 bound for a `long`
						// field becomes 5 in the field's type. Any other type mismatch passes the
						// value unchanged to `ReflectUtils.set`.
						if ((Number.class.isAssignableFrom(field.getType())
								|| NumberUtils.isPrimitiveNumberClazz(field.getType()))
								&& (Number.class.isAssignableFrom(value.getClass())
										|| NumberUtils.isPrimitiveNumberClazz(value.getClass()))) {
							value = TypeConverter.convert(value).to(field.getType());
						} else if (TypeUtils.isDateClass(field.getType()) && TypeUtils.isDateClass(value.getClass())) {
							value = TypeConverter.convert(value).to(field.getType());
						}
					}

					ReflectUtils.set(field, o, value);

				} else if (log.isDebugEnabled()) {
					log.debug("取れない:" + entry.getValue().getId());
				}

			}
		}

		return o;
	}

	/**
	 * <p>
	 * フィールド初期値を設定せずにEffectorのインスタンスを生成します。
	 * </p>
	 *
	 * @param context
	 *          コンテキスト
	 * @return Effectorのインスタンス
	 */
	public Object getObject(CallContext<Object> context) {

		// No inference is evaluated here, so the context argument is not used.
		Object o = ReflectUtils.newInstance(clazz);
		return o;

	}

	/**
	 * Returns null when `fieldValue` is null, but an empty map when it has no entries. Null
	 * results are left out of the map, and every call executes the inferences again.
	 */
	public Map<String, Object> createRealField(CallContext<Object> context) {

		if (fieldValue != null) {
			Map<String, Object> realFieldValue = Maps.newHashMap();
			for (Map.Entry<String, Inference> entry : fieldValue.entrySet()) {
				Field field = MethodHolder.getDslNameField(clazz, id, entry.getKey());
				if (log.isTraceEnabled()) {
					log.trace("フィールド：「" + field.getName() + "」 型：" + field.getType().getSimpleName());
				}
				Object value;

				value = entry.getValue().execute(context);

				if (value != null) {

					if (log.isTraceEnabled()) {
						log.trace("フィールド値：" + value);
					}
					// フィールドの型と値の型が違う場合はフィールドの型に合わせる。
					if (field.getType() != value.getClass()) {
						// Uses the same numeric-or-date rule as the instance path, so the map
						// holds exactly the values that would have been set on the fields.
						if ((Number.class.isAssignableFrom(field.getType()) || NumberUtils.isPrimitiveNumberClazz(field.getType())) && (Number.class.isAssignableFrom(value.getClass()) || NumberUtils.isPrimitiveNumberClazz(value.getClass()))) {
							value = TypeConverter.convert(value).to(field.getType());
						} else if (TypeUtils.isDateClass(field.getType()) && TypeUtils.isDateClass(value.getClass())) {
							value = TypeConverter.convert(value).to(field.getType());
						}
					}
					realFieldValue.put(entry.getKey(), value);
				} else if (log.isDebugEnabled()) {
					log.debug("取れない:" + entry.getValue().getId());
				}

			}

			return realFieldValue;
		}
		return null;
	}

	public Method getMethod() {

		// Resolution is delegated to `MethodHolder` on every call rather than stored in this
		// object.
		return MethodHolder.getPostMethod(clazz, id, methodDslName);

	}

	/**
	 * エフェクタIDを返します。
	 *
	 * @return エフェクタID
	 */
	public String getId() {
		return id;
	}

	/**
	 * <p>
	 * クラス名とエフェクタIDからなる戻り値型キーを取得する。
	 * </p>
	 *
	 * @return 戻り値型キー
	 */
	public String getReturnTypeKey() {
		// The simple class name and the id are joined with no separator: id "E1" gives
		// "CommonEffectorE1", and a subclass uses its own simple name.
		return this.getClass().getSimpleName() + this.getId();
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public String getMethodDslName() {
		return methodDslName;
	}

}
