/*
 * Evaluates a named rule whose value is picked from an ordered list of condition and value pairs,
 * falling back to a default inference when none matches. The chosen value is computed from the
 * same call context. It is then written to the context's fact store under the rule's name before
 * being returned.
 */
package jp.co.allatia.stateengine.model.datom.rule;

import java.util.List;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Rule;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectRule implements Rule<CallContext<Object>> {
    private static final long serialVersionUID = 6394241979345660228L;
    private static final Logger log = LogManager.getLogger(ObjectRule.class);
    private String name;
    /**
     * Optional fallback. When it is null and no condition holds, execute returns null and writes
     * nothing to the fact store.
     */
    private Inference defaultValue;
    private List<RuleConditionDetail> conditionDetails;
    private MulityEventRelation eventRelation;

    public ObjectRule(String name, Inference defaultValue, List<RuleConditionDetail> conditionDetails) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.conditionDetails = conditionDetails;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public List<RuleConditionDetail> getConditionDetails() {
        return conditionDetails;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("    ルール評価します。ルール:" + name);
        }
        Object ret = null;
        // Details are tried in list order and the first whose condition holds wins; later
        // conditions are not evaluated. With details A then B both true, only A's return value is
        // computed and stored.
        for (RuleConditionDetail detail : conditionDetails) {
            if (detail.getConditon().execute(context)) {
                ret = detail.getReturnValue().execute(context);
                if (log.isDebugEnabled()) {
                    log.debug("    ルール評価終了します。ルール:" + name + " ルール値:" + ret);
                }
                context.getFactStore().put(name, ret);
                return ret;
            }
        }
        // Reached only when no condition held, including when the list is empty.
        if (defaultValue != null) {
            ret = defaultValue.execute(context);
            context.getFactStore().put(name, ret);
        }
        if (log.isDebugEnabled()) {
            log.debug("    ルール評価終了します。ルール:" + name + " ルール値:" + ret);
        }
        return ret;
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
    public String getReturnTypeKey() {
        // Yields, for example, ObjectRule_price for a rule named price.
        return getClass().getSimpleName() + "_" + getId();
    }
}
