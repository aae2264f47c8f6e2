/*
 * Wraps one deferred effector call. It keeps the effector class, its id, the DSL name of the
 * method to run and a map from DSL field names to values. execute builds an instance through
 * getEffectorObj, fills those fields by reflection, then invokes the method that MethodHolder
 * resolves.
 */
package jp.co.allatia.stateengine.context;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;

import jp.co.allatia.stateengine.util.MethodHolder;
import jp.co.allatia.stateengine.util.ReflectUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * エージェンダーハンドラーオブジェクト
 *
 */
public class AgendaHandler implements Serializable {

	private static final long serialVersionUID = -3017559135934125727L;

	private static final Logger log = LoggerFactory.getLogger(AgendaHandler.class);

	private Class<?> clazz;

	private String id; // エフェクタ名

	private String methodDslName; // 実行メソッドのDSL名

	private Map<String, Object> realFieldValue;


	public AgendaHandler(Class<?> clazz, String id, String methodDslName, Map<String, Object> realFieldValue) {
		this.clazz = clazz;
		this.id = id;
		this.methodDslName = methodDslName;
		this.realFieldValue = realFieldValue;
	}


	public void execute() {

		if (log.isDebugEnabled()) {
			log.debug("    エフェクタ発火します。エフェクタ:「" + id+"」");
		}

		Object o = getEffectorObj();
		// The method is resolved from class, id and DSL name together, and receives null as its
		// argument array.
		ReflectUtils.invoke(MethodHolder.getPostMethod(clazz, id, methodDslName), o, null);

		if (log.isDebugEnabled()) {
			log.debug("    エフェクタ発火しました。エフェクタ:「" + id+"」");
		}
	}


	public String getId() {
		return id;
	}


	/**
	 * エフェクターオブジェクトを生成します。
	 *
	 * @return エフェクターオブジェクト
	 */
	protected Object getEffectorObj() {

		// インスタンスの生成
		Object o = ReflectUtils.newInstance(this.clazz);

		// A null map skips field injection and leaves the instance as ReflectUtils created it.
		// Each key is a DSL field name, resolved to a Field through the same class and id.
		if (realFieldValue != null) {

			for (Map.Entry<String, Object> entry : realFieldValue.entrySet()) {

				// set field value
				Field field = MethodHolder.getDslNameField(clazz, id, entry.getKey());
				ReflectUtils.set(field, o, entry.getValue());

			}

		}

		return o;

	}


	public Map<String, Object> getRealFieldValue() {
		return realFieldValue;
	}
}
