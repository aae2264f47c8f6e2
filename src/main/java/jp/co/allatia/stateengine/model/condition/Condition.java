package jp.co.allatia.stateengine.model.condition;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 条件
 *
 * @param <C> コンテキストクラス
 */
public interface Condition<C> extends Inference<C> {
    
    /**
     * {@inheritDoc}
     */
    @Override
    Boolean execute(C context);
}
