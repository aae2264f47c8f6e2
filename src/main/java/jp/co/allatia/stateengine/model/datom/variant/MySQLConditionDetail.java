/*
 * Holds one option for a MySQL-backed variant: a condition, an SQL string, and two maps keyed by
 * parameter name. One map gives the Inference that produces each parameter's value, and the other
 * gives that parameter's database type. The fields are set only by the constructor and read
 * through getters, and toString dumps them by reflection.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * MySQL変数の条件詳細。前提条件とSQL文字列、パラメータを保持します。
 */
public class MySQLConditionDetail implements Serializable {

    private static final long serialVersionUID = -4041604795620569675L;

    /**
     * 前提条件
     */
    private Condition<CallContext<Object>> conditon;

    /**
     * SQL文字列
     */
    private String sqlString;

    /**
     * パラメータ値。パラメータ名、パラメータ
     */
    private Map<String, Inference> paramValue;

    /**
     * パラメータの型。パラメータ名、パラメータの型
     */
    private Map<String, String> paramDbFieldType;

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    public Condition<CallContext<Object>> getConditon() {
        return conditon;
    }

    public String getSqlString() {
        return sqlString;
    }

    public Map<String, Inference> getParamValue() {
        return paramValue;
    }

    public Map<String, String> getParamDbFieldType() {
        return paramDbFieldType;
    }

    /**
     * Both maps are stored as given, not copied, so changes the caller later makes through its own
     * references are visible through the getters.
     */
    public MySQLConditionDetail(Condition<CallContext<Object>> conditon, String sqlString, Map<String, Inference> paramValue, Map<String, String> paramDbFieldType) {
        super();
        this.conditon = conditon;
        this.sqlString = sqlString;
        this.paramValue = paramValue;
        this.paramDbFieldType = paramDbFieldType;
    }

}
