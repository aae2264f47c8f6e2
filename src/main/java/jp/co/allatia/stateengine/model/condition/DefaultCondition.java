/*
 * Base for composite conditions that hold a list of child conditions; each subclass decides how
 * the children's results combine into one result.
 */
package jp.co.allatia.stateengine.model.condition;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * デフォルト条件
 *
 * @param <C> コンテキストクラス
 */
public abstract class DefaultCondition<C> implements Condition<C> {
    
    /**
     * UID
     */
    private static final long serialVersionUID = 6570613933260760202L;
    
    /**
     * 条件リスト
     */
    protected List<Condition<C>> conditions;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract Boolean execute(C context);
    
    /**
     * @return conditions
     */
    public List<Condition<C>> getConditions() {
        return conditions;
    }
    
    /**
     * @param conditions セットする conditions
     */
    public void setConditions(List<Condition<C>> conditions) {
        // Stores the given list reference itself; And and Or iterate this field directly on each
        // execute, so it must be set before evaluation.
        this.conditions = conditions;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints every field, including the child list, one per line via reflection.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
