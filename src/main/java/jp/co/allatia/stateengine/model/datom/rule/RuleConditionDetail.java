/*
 * Holds a condition, set once in the constructor, paired with the inference that yields a value
 * when that condition holds; ObjectRule walks a list of these in order. Because the class is
 * Serializable, the condition and inference it holds must also be serializable for the pair to
 * serialize.
 */
package jp.co.allatia.stateengine.model.datom.rule;

import java.io.Serializable;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class RuleConditionDetail implements Serializable {
    private static final long serialVersionUID = 7204842237453418829L;
    private Condition<CallContext<Object>> conditon;
    private Inference returnValue;

    public RuleConditionDetail(Condition<CallContext<Object>> conditon, Inference returnValue) {
        this.conditon = conditon;
        this.returnValue = returnValue;
    }

    /**
     * conditonを取得します。
     * @return conditon
     */
    public Condition<CallContext<Object>> getConditon() {
        return conditon;
    }

    /**
     * returnValueを取得します。
     * @return returnValue
     */
    public Inference getReturnValue() {
        return returnValue;
    }

    @Override
    public String toString() {
        // Produces a multi-line reflective dump of both fields, using their own toString output.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
