package jp.co.allatia.stateengine.model.reference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

/**
 *	複雑な構造のエフェクターへ値参照クラス<br>
 *
 * @param <C> コンテキストの型
 */

public class ComplexStructReference<C> implements Inference<C> {
	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = -3004198022554761728L;

	/**
	 * Mapかインスタンス。
	 */
	private Object fieldObject;

	/**
	 * 評価を依頼する場合に利用します。（コピーしたくない情報なので
	 * transientとします。
	 */
	private transient C context;
	
	/**
	 * コンストラクタ。
	 * @param fieldObject Mapかインスタンス
	 */
	public ComplexStructReference(Object fieldObject) {
		this.fieldObject = fieldObject;
	}
	
	/**
	 * エフェクターの値を評価するメソッド。
	 * @param context コンテキスト
	 * @return エフェクターの値
	 */
	@Override
	public Object execute(C context) {
		// Stored in a field so that nested Inferences reached during recursion are evaluated
		// against the same context.
		this.context = context;
		return executeObject(fieldObject);
	}
	
	/**
	 * Copies Maps and Lists, replacing each element with its evaluated value, so fieldObject keeps
	 * its Inferences and every execute evaluates them again.
	 */
	private Object executeObject(Object obj) {
		Object ret = obj;
		if (obj instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>((Map<String, Object>)obj);
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				Object value = entry.getValue();
				ret = executeObject(value);
				// Replacing the value of an existing key during entry iteration does not change
				// the key set, so the iterator stays valid.
				map.put(key, ret);
			}
			return map;
		}
		else if (obj instanceof List) {
			List objectList = new ArrayList((List)obj);
			int i = 0;
			for (Object listItemObj: objectList) {
				ret = executeObject(listItemObj);
				// Index i follows the for-each order; set() keeps the size unchanged, so the
				// iteration is not disturbed.
				objectList.set(i, ret);
				i++;
			}
			return objectList;
		}
		else if (obj instanceof Inference) {
			ret = ((Inference)obj).execute(context);
		}
		// Any leaf that is not a Map, List or Inference, such as a plain constant, is kept as it is.
		return ret;
		
	}
}
