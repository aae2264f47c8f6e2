/*
 * Holds one SQL statement with its parameter values already evaluated and each parameter's DB
 * field type. WriteMySQLCloud builds it and puts it into the context's write store. Lombok
 * supplies accessors, equality over all three fields and toString.
 */
package jp.co.allatia.stateengine.model.datom.writeMysql;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class WriteMySQLWrapper implements Serializable {
	private static final long serialVersionUID = -2119319599884469802L;
	/** sql文 */
	private String sqlString;
	/** 現時点の値 */
	private Map<String, Object> realParaMap;

	/** sqlパラメータの各フィールドのDBフィールドタイプ */
	private Map<String, String> paraDbTypeMap;

	/**
	 * Both maps are stored as given. WriteMySQLCloud passes null for both when a statement has no
	 * parameters.
	 */
	@ConstructorProperties({ "sqlString", "realParaMap", "paraDbTypeMap" })
	public WriteMySQLWrapper(String sqlString, Map<String, Object> realParaMap, Map<String, String> paraDbTypeMap) {
		super();
		this.sqlString = sqlString;
		this.realParaMap = realParaMap;
		this.paraDbTypeMap = paraDbTypeMap;
	}

}
