/*
 * Parser-result holder keyed by persister name: attribute descriptions of each persister's
 * variables, a PersisterConfig, and inference arrays for get, head and put operations. All maps
 * start empty. Only the config map can be replaced whole through its setter; the others are filled
 * through their getters.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.PersisterConfig;
import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PersisterComponent implements Serializable {
	private static final long serialVersionUID = -5627525000847361856L;

	/** Key:persister名　val:(Key:変数名　val:変数の属性値) */
	private Map<String, Map<String, AttributeClazz>> persisterAttributeClazzMap = Maps.newHashMap();

	/** Key:persister名 */
	private Map<String, PersisterConfig> persisterConfig = Maps.newHashMap();

	/** Key : persister名前 */
	private Map<String, Inference<CallContext<Object>>[]> getOperation = Maps.newHashMap();

	/**
	 * Like the get map, the head and put maps keep one inference array per persister name. The
	 * arrays are held by reference, so editing an array after storing it changes the stored
	 * operation.
	 */
	private Map<String, Inference<CallContext<Object>>[]> headOperation = Maps.newHashMap();

	private Map<String, Inference<CallContext<Object>>[]> putOperation = Maps.newHashMap();

	public Map<String, PersisterConfig> getPersisterConfig() {
		return this.persisterConfig;
	}

	/**
	 * Replacing the map drops every config added earlier through getPersisterConfig, and a null
	 * argument leaves that getter returning null.
	 */
	public void setPersisterConfig(Map<String, PersisterConfig> persisterConfig) {
		this.persisterConfig = persisterConfig;
	}

	/**
	 * Returns the persisterAttributeClazzMap field, under a getter name that differs from the
	 * field name.
	 */
	public Map<String, Map<String, AttributeClazz>> getAttributeClazzMap() {
		return this.persisterAttributeClazzMap;
	}

	public Map<String, Inference<CallContext<Object>>[]> getGetOperation() {
		return this.getOperation;
	}

	public Map<String, Inference<CallContext<Object>>[]> getPutOperation() {
		return this.putOperation;
	}

	public Map<String, Inference<CallContext<Object>>[]> getHeadOperation() {
		return this.headOperation;
	}

	/**
	 * Reflection-based multi-line output of all five maps.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
