/*
 * Supplies fixed conditions that ignore the context: always() returns one that is true on every
 * call and never() one that is false on every call.
 */
package jp.co.allatia.stateengine.model.condition;

/**
 * 条件
 */
public class Conditions {
    
    /**
     * 無条件条件クラス
     */
    public static class TRUE<C> extends AnonymousCondition<C> {
        
        private static final long serialVersionUID = -7138798619756862088L;
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Boolean execute(C context) {
            return true;
        }
    }
    
    /**
     * 成立しない条件クラス
     */
    public static class FALSE<C> extends AnonymousCondition<C> {
        
        private static final long serialVersionUID = -7138798619756862088L;
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Boolean execute(C context) {
            return false;
        }
    }
    
    /**
     * 無条件条件を取得する
     *
     * @return 無条件条件
     */
    public static <C> Condition<C> always() {
        // Builds a new instance on each call; the instance holds no fields, so any two instances
        // behave alike.
        return new TRUE<C>();
    }
    
    /**
     * 成立しない条件を取得する
     *
     * @return 成立しない条件
     */
    public static <C> Condition<C> never() {
        return new FALSE<C>();
    }
}
