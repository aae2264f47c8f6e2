/*
 * Logical AND over the inherited condition list: children run in list order and evaluation stops
 * at the first false result.
 */
package jp.co.allatia.stateengine.model.condition;

/**
 * 並列条件
 *
 * @param <C> the generic type
 */
public class And<C> extends DefaultCondition<C> {
    
    private static final long serialVersionUID = 717211503624228162L;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean execute(C context) {
        // An empty list yields true; a list that was never set throws here.
        for (Condition<C> expression : conditions) {
            if (expression.execute(context)) {
                continue;
            }
            else {
                return false;
            }
        }
        return true;
    }
}
