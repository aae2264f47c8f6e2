/*
 * Maps each effector name to its variables' AttributeClazz descriptions. The outer map starts
 * empty and is filled through the live map its getter returns.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class EffectorComponent implements Serializable {
	private static final long serialVersionUID = -7087623175415536326L;

	/** Key:エフェクタ名　val:(Key:変数名　val:変数の属性値) */
	private Map<String, Map<String, AttributeClazz>> effectorAttributeClazzMap = Maps.newHashMap();

	public Map<String, Map<String, AttributeClazz>> getEffectorAttributeClazzMap() {
		return this.effectorAttributeClazzMap;
	}

	/**
	 * Prints the nested maps by reflection in multi-line style.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
