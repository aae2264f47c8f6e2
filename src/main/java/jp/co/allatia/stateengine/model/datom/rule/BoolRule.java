/*
 * Evaluates a named true/false rule against a call context and records the outcome in the
 * context's fact store under the rule's name. The constructor fixes the name, default and
 * condition. An event relation can be attached afterwards through its setter and is only returned
 * by the getter.
 */
package jp.co.allatia.stateengine.model.datom.rule;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.datom.Rule;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BoolRule implements Rule<CallContext<Object>> {
    private static final Logger log = LogManager.getLogger(BoolRule.class);
    private static final long serialVersionUID = -7324102757967814697L;
    private String name;
    private Condition<CallContext<Object>> conditon;
    private boolean defaultValue;
    private MulityEventRelation eventRelation;

    public BoolRule(String name, boolean defaultValue, Condition<CallContext<Object>> conditon) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.conditon = conditon;
    }

    @Override
    public String getId() {
        return name;
    }

    /**
     * Returns the same value as getDefaultValue, but as a primitive for bean-style access.
     */
    public boolean isDefaultValue() {
        return defaultValue;
    }

    @Override
    public Boolean getDefaultValue() {
        return defaultValue;
    }

    @Override
    public MulityEventRelation getEventRelation() {
        return eventRelation;
    }

    public void setEventRelation(MulityEventRelation eventRelation) {
        this.eventRelation = eventRelation;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public Boolean execute(CallContext<Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("    ルール評価します。ルール:" + name);
        }
        // The non-short-circuit OR always runs the condition and lets a true default force the
        // result. Condition false with default true gives true; condition false with default false
        // gives false.
        boolean ret = conditon.execute(context) | defaultValue;
        // Stores the outcome keyed by the rule's name before it is returned.
        context.getFactStore().put(name, ret);
        if (log.isDebugEnabled()) {
            log.debug("    ルール評価終了します。ルール:" + name + " ルール値:" + ret);
        }
        return ret;
    }

    @Override
    public String getReturnTypeKey() {
        // Joins the class simple name and the id, so a BoolRule named flag yields BoolRule_flag.
        return getClass().getSimpleName() + "_" + getId();
    }
}
