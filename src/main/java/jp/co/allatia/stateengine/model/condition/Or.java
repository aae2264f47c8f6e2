/*
 * Logical OR over the inherited condition list: children run in list order and the first true
 * result ends evaluation.
 */
package jp.co.allatia.stateengine.model.condition;

/**
 * 直列条件
 *
 * @param <C> the generic type
 */
public class Or<C> extends DefaultCondition<C> {
    
    private static final long serialVersionUID = 2545861541079927405L;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean execute(C context) {
        // An empty list yields false.
        for (Condition<C> expression : conditions) {
            if (expression.execute(context)) {
                return true;
            }
        }
        return false;
    }
}
