/*
 * Inference whose evaluation yields a BigQuerySqlWrapper, narrowing the inherited execute return
 * type, and which also exposes its event relation and its selected items as attribute types keyed
 * by string.
 */
package jp.co.allatia.stateengine.model.datom;

import java.util.Map;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.readBigQuery.BigQuerySqlWrapper;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

public interface ReadBigQuery<C> extends Datom, Inference<C> {
    
    /**
     * {@inheritDoc}
     */
    @Override
    BigQuerySqlWrapper execute(C context);
    
    /**
     * @return eventRelation
     */
    public MulityEventRelation getEventRelation();
    
    /**
     * @return selectItem
     */
    public Map<String, AttributeClazz> getSelectItem();
}
