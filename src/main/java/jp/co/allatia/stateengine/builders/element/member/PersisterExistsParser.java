/*
 * Turns a persister reference into a check built from that persister's head operations, typed as
 * bool.
 */
package jp.co.allatia.stateengine.builders.element.member;

import jp.co.allatia.stateengine.builders.element.method.MethodParser;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.persister.PersisterHead;

public class PersisterExistsParser extends MethodParser {

    public PersisterExistsParser(
            String fieldOrMethod,
            Inference ret,
            String orinalStr,
            DslModel dslModel,
            DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    @Override
    public void parser() {
        // The new PersisterHead keeps the persister's id and the Inference array stored for that
        // id among the persister component's head operations. The parent reference is replaced,
        // not wrapped.
        ret = new PersisterHead(ret.getId(),
                (Inference[]) dslModel.getPersisterComponent().getHeadOperation().get(ret.getId()));
    }

    @Override
    public AttributeClazz getReturnType() {
        // The type is fixed to bool whatever the persister holds.
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName("bool");
        return az;
    }

}
