package jp.co.allatia.stateengine.model.datom;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;

/**
 * ルール評価子
 */
public interface Rule<C> extends Datom, Inference<C> {
    
    /**
     * @return defaultValue
     */
    public Object getDefaultValue();
    
    /**
     * @return eventRelation
     */
    public MulityEventRelation getEventRelation();
}
