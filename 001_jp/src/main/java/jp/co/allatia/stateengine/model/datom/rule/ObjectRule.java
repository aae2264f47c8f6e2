/*
 * Evaluates a rule that picks a value rather than a boolean. It tries the condition details in
 * list order, and the first whose condition is true supplies the result through its return
 * Inference. If none matches, the default Inference, when present, is evaluated instead. Any value
 * produced is stored in the context's fact store under the rule name and returned. The event
 * relation is only held for callers and plays no part in evaluation.
 */
package jp.co.allatia.stateengine.model.datom.rule;

import java.util.List;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Rule;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectRule implements Rule<CallContext<Object>> {

    private static final long serialVersionUID = 6394241979345660228L;

    private static final Logger log = LoggerFactory.getLogger(ObjectRule.class);

    /**
     * ルール名（普通の一意名称）
     */
    private String name;

    /**
     * ルールの既定値。
     */
    private Inference defaultValue;

    /**
     * ルールの詳細
     */
    private List<RuleConditionDetail> conditionDetails;

    /**
     * ObjectRule実装クラス内部変数
     */
    private MulityEventRelation eventRelation;

    /**
     * The details list is iterated on every execute, so it must not be null. The default may be
     * null.
     */
    public ObjectRule(String _name, Inference _defaultValue, List<RuleConditionDetail> _conditionDetails) {
        this.name = _name;
        this.defaultValue = _defaultValue;
        this.conditionDetails = _conditionDetails;
    }

    @Override
    public String getId() {
        return this.name;
    }

    /**
     * ルールの既定値を戻します。
     *
     * @return defaultValue ルールの既定値
     */
    @Override
    public Object getDefaultValue() {
        // Returns the Inference itself, not the value it would evaluate to.
        return this.defaultValue;
    }

    /**
     * ルールの詳細
     *
     * @return conditionDetails java.util.List<jp.co.allatia.stateengine.model.datom.rule.RuleConditionDetail>
     */
    public List<RuleConditionDetail> getConditionDetails() {
        // Returns the list the constructor received, in the order execute tries it.
        return conditionDetails;
    }

    @Override
    public Object execute(CallContext<Object> inputData) {

        if (log.isDebugEnabled()) {
            log.debug("    ルール評価します。ルール:" + this.name);
        }

        Object ret = null;
        for (RuleConditionDetail detail : this.conditionDetails) {
            // Conditions after the first true one are never evaluated, so list order sets
            // priority. For example, with details [A false, B true, C true], B's return value is
            // used and C is not checked.
            if (detail.getConditon().execute(inputData)) {
                ret = detail.getReturnValue().execute(inputData);

                if (log.isDebugEnabled()) {
                    log.debug("    ルール評価終了しました。ルール:" + this.name + " ルール値:" + ret);
                }

                inputData.getFactStore().put(this.name, ret);
                return ret;
            }
        }
        // With a null default and no matching detail, ret stays null and nothing is written to the
        // fact store for this name. An empty details list goes straight to this step.
        if (this.defaultValue != null) {
            ret = this.defaultValue.execute(inputData);
            inputData.getFactStore().put(this.name, ret);
        }

        if (log.isDebugEnabled()) {
            log.debug("    ルール評価終了しました。ルール:" + this.name + " ルール値:" + ret);
        }

        return ret;

    }

    /**
     * ObjectRule実装クラス 内部変数 access-method
     *
     * @return 内部変数 MulityEventRelation
     */
    @Override
    public MulityEventRelation getEventRelation() {
        return eventRelation;
    }

    /**
     * ObjectRule実装クラス 内部変数 access-method
     */
    public void setEventRelation(MulityEventRelation eventRelation) {
        this.eventRelation = eventRelation;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     *
     * 事実テーブルにおいて値を保つキー名称を返します<br>
     * 戻り値<br>
     * 事実テーブルにおいて値を保つキー名称<BR>
     */
    @Override
    public String getReturnTypeKey() {
        // Gives "ObjectRule_<name>", the same pattern the other rule and variant classes use.
        return this.getClass().getSimpleName() + "_" + this.getId();
    }

}
