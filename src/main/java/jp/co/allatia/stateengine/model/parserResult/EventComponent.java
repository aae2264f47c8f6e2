/*
 * Holds nested maps of AttributeClazz descriptions for event object attributes, starting empty and
 * filled through the live map its getter returns.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

public class EventComponent implements Serializable {

	private static final long serialVersionUID = 3124630955481162918L;

	/** イベントオブジェクトの属性値 */
	private Map<String, Map<String, AttributeClazz>> attributeClazzMap = Maps.newHashMap();

	public Map<String, Map<String, AttributeClazz>> getAttributeClazzMap() {
		return this.attributeClazzMap;
	}
}
