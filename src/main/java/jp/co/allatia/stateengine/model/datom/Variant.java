package jp.co.allatia.stateengine.model.datom;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 派生子
 */
public interface Variant<C> extends Datom, Inference<C> {
    
    /**
     * @return cacheInference
     */
    public Inference getCacheInference();
}
