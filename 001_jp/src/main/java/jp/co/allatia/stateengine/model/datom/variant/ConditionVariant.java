/*
 * Evaluates a variant by trying its condition details in list order and taking the return value of
 * the first whose condition is true. That value is stored in the context's variant cache under the
 * variant name. A non-null value already in that cache is returned without evaluating any
 * conditions.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import java.util.List;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.datom.Variant;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionVariant<C> extends AbstractVariant implements Variant<CallContext<Object>> {

    private static final long serialVersionUID = -8013070257503437177L;

    private static final Logger log = LoggerFactory.getLogger(ConditionVariant.class);

    private List<ConditionDetail> conditionDetails;

    public ConditionVariant(String name, List<ConditionDetail> conditionDetails) {
        super(name);
        this.conditionDetails = conditionDetails;
    }

    public List<ConditionDetail> getConditionDetails() {
        return conditionDetails;
    }

    @Override
    protected Object executeSub(CallContext<Object> inputData) {

        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価します。バリアント:" + this.getName());
        }

        if (inputData.getVariantCache() == null) {
            inputData.createVariantCache();
        }

        final Object ret = inputData.getVariantCache().get(getName());
        // A null cached value is treated as absent, so the conditions are evaluated again.
        if (ret != null) {

            if (log.isDebugEnabled()) {
                log.debug("    バリアント値すでに評価しました。バリアント:" + this.getName() + " バリアント値:" + inputData.getVariantCache().get(getName()));
            }

            return ret;
        }

        for (ConditionDetail detail : this.conditionDetails) {
            // The first true condition wins, and later details are not evaluated. For example,
            // with details [X false, Y true], Y's return value is used.
            if (detail.getConditon().execute(inputData)) {
                inputData.getVariantCache().put(getName(), detail.getReturnValue().execute(inputData));

                if (log.isDebugEnabled()) {
                    log.debug("    条件式成立、バリアント評価終了します。バリアント:" + this.getName() + " バリアント値:" + inputData.getVariantCache().get(getName()));
                }

                // The value is read back from the cache, so it is whatever was just stored there.
                return inputData.getVariantCache().get(getName());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価終了しました。バリアント:" + this.getName() + " バリアント値:" + inputData.getVariantCache().get(getName()));
        }

        // When no condition matches, the method returns null and caches nothing, so every call
        // re-checks all the conditions.
        return null;

    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
