/*
 * Base for conditions whose whole logic is the subclass's execute body, with no child list or
 * operands.
 */
package jp.co.allatia.stateengine.model.condition;

/**
 * 無名条件
 * @param <C>  コンテキストクラス
 */
public abstract class AnonymousCondition<C> implements Condition<C> {
    
    private static final long serialVersionUID = -7683769281366175226L;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract Boolean execute(C context);
}
