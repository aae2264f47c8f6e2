/*
 * Parser-result holder for datom data: operations per service method, event-to-method mapping,
 * persist attributes and datom classes. Lombok generates a getter and setter for each field.
 */
package jp.co.allatia.stateengine.model.parserResult;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.command.Operation;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Getter
@Setter
public class DatomComponent implements Serializable {
	private static final long serialVersionUID = 3620189550948102628L;

	/**
	 * Unlike most other components, these fields start null and stay null until a setter assigns
	 * them.
	 */
	private Map<String, Map<String, Operation>> serviceMethodMap;

	/** イベントとエフェクタのメソッドの対応関係 */
	private Map<String, Map<MulityEventRelation, String>> eventRelationMethod;

	/** PersisterのPersist属性 */
	private Map<String, String[]> persistState;

	private Map<String, Class<?>> datomClazzMap;

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
