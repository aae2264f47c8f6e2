/*
 * Holds one conditional SQL variant for a read query: a condition, SQL text, parameter names
 * mapped to inferences, and parameter names mapped to database types. AbstractReadBigQuery.execute
 * tests conditon. If it holds, execute evaluates each inference in paramValue and puts the
 * results, with paramDbFieldType, into a wrapper.
 */
package jp.co.allatia.stateengine.model.datom.readBigQuery;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;

import lombok.Getter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Getter
public class ReadBigQueryConditionDetail implements Serializable {

    private static final long serialVersionUID = 7204842237453418829L;

    private Condition<CallContext<Object>> conditon;

    private String sqlString;

    /**
     * When this is null or empty, the SQL is wrapped with no parameters and paramDbFieldType is
     * ignored.
     */
    private Map<String, Inference> paramValue;

    /**
     * Passed on unchanged, and only when paramValue is non-empty.
     */
    private Map<String, String> paramDbFieldType;

    @ConstructorProperties({
        "conditon", "sqlString", "paramValue", "paramDbFieldType"
    })
    public ReadBigQueryConditionDetail(Condition<CallContext<Object>> conditon,
                                       String sqlString,
                                       Map<String, Inference> paramValue,
                                       Map<String, String> paramDbFieldType) {
        this.conditon = conditon;
        this.sqlString = sqlString;
        this.paramValue = paramValue;
        this.paramDbFieldType = paramDbFieldType;
    }

    @Override
    public String toString() {
        // Lists every field through reflection, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
