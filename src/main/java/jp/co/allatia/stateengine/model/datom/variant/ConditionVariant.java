/*
 * Gives a variant the value of the first condition detail whose condition holds, memoised per call
 * in the context's variant cache under the variant's name. Later calls with the same context
 * return a cached non-null value without re-evaluating any condition.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import java.util.List;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.datom.Variant;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConditionVariant<C> extends AbstractVariant implements Variant<CallContext<Object>> {
    private static final long serialVersionUID = -8013070257503437177L;
    private static final Logger log = LogManager.getLogger(ConditionVariant.class);
    private List<ConditionDetail> conditionDetails;

    public ConditionVariant(String name, List<ConditionDetail> conditionDetails) {
        super(name);
        this.conditionDetails = conditionDetails;
    }

    /**
     * conditionDetailsを取得します。
     * @return conditionDetails
     */
    public List<ConditionDetail> getConditionDetails() {
        return conditionDetails;
    }

    @Override
    protected Object executeSub(CallContext<Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価します。バリアント:" + getName());
        }
        // Creates the cache lazily, as CommonVariant does, so the get below has a cache to read.
        if (context.getVariantCache() == null) {
            context.createVariantCache();
        }
        Object ret = context.getVariantCache().get(getName());
        // Only a non-null cached value short-circuits; a null stored by an earlier match is
        // evaluated again.
        if (ret != null) {
            if (log.isDebugEnabled()) {
                log.debug("    バリアント値すでに評価しました。バリアント:" + getName()
                        + " バリアント値:" + context.getVariantCache().get(getName()));
            }
            return ret;
        }
        // Conditions are tested in list order. The first true one has its return value evaluated
        // and stored, and no later detail is examined.
        for (ConditionDetail detail : conditionDetails) {
            if (detail.getConditon().execute(context)) {
                context.getVariantCache().put(getName(), detail.getReturnValue().execute(context));
                if (log.isDebugEnabled()) {
                    log.debug("    条件式成立、バリアント評価終了します。バリアント:" + getName()
                            + " バリアント値:" + context.getVariantCache().get(getName()));
                }
                return context.getVariantCache().get(getName());
            }
        }
        // No condition held, or the list was empty, so nothing is stored and null is returned.
        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価終了します。バリアント:" + getName()
                    + " バリアント値:" + context.getVariantCache().get(getName()));
        }
        return null;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
