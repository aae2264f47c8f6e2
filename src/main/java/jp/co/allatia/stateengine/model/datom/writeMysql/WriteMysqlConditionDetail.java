/*
 * One candidate for a conditional SQL write: a condition deciding whether it applies, the SQL
 * text, an inference per named parameter and a DB field type per parameter. WriteMySQLCloud tests
 * the condition and, when it holds, evaluates the inferences into a WriteMySQLWrapper.
 */
package jp.co.allatia.stateengine.model.datom.writeMysql;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;

import lombok.Getter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Only getters are generated, so the fields are assigned just through the constructor.
 */
@Getter
public class WriteMysqlConditionDetail implements Serializable {
	private static final long serialVersionUID = -3968070623087619442L;

	/** sql実行条件 */
	private Condition<CallContext<Object>> conditon;

	/** sql文 */
	private String sqlString;

	/** sqlパラメータの値推論 */
	private Map<String, Inference> paramValue;

	/** sqlパラメータの各フィールドのDBフィールドタイプ */
	private Map<String, String> paramDbFieldType;

	/**
	 * Reflection-based, multi-line output that lists every field, including the condition and both
	 * maps.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@ConstructorProperties({ "conditon", "sqlString", "paramValue", "paramDbFieldType" })
	public WriteMysqlConditionDetail(Condition<CallContext<Object>> conditon, String sqlString, Map<String, Inference> paramValue,
			Map<String, String> paramDbFieldType) {
		super();
		this.conditon = conditon;
		this.sqlString = sqlString;
		this.paramValue = paramValue;
		this.paramDbFieldType = paramDbFieldType;
	}
}
