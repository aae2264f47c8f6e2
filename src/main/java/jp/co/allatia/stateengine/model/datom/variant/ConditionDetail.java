/*
 * Generic counterpart of RuleConditionDetail. It holds a condition, set once in the constructor,
 * and the inference that yields a value when that condition holds, both typed by the same context
 * C. ConditionVariant iterates a list of these and uses the first whose condition is true.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import java.io.Serializable;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ConditionDetail<C> implements Serializable {
    private static final long serialVersionUID = -3868419179420259940L;
    private Condition<C> conditon;
    private Inference<C> returnValue;

    public ConditionDetail(Condition<C> conditon, Inference<C> returnValue) {
        this.conditon = conditon;
        this.returnValue = returnValue;
    }

    /**
     * conditonを取得します。
     * @return conditon
     */
    public Condition<C> getConditon() {
        return conditon;
    }

    /**
     * returnValueを取得します。
     * @return returnValue
     */
    public Inference<C> getReturnValue() {
        return returnValue;
    }

    @Override
    public String toString() {
        // Produces a multi-line reflective dump of the condition and the inference.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
