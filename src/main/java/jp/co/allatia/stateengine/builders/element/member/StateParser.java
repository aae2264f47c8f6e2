/*
 * Resolves a state property access on a state reference into a reference to the current or
 * previous state, typed as string. Only two property names are accepted, each with an alternate
 * spelling.
 */
package jp.co.allatia.stateengine.builders.element.member;

import jp.co.allatia.stateengine.builders.element.method.MethodParser;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.CurrentStateReference;
import jp.co.allatia.stateengine.model.reference.PrevStateReference;
import jp.co.allatia.stateengine.model.reference.StateReference;

/**
 * ステートを解析する。
 *
 */
public class StateParser extends MethodParser {

    public StateParser(
            String fieldOrMethod,
            Inference ret,
            String orinalStr,
            DslModel dslModel,
            DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    /**
     * 解析
     */
    @Override
    public void parser() {
        // The id is saved before ret is replaced, so stateName keeps the id of the original
        // reference.
        stateName = ret.getId();
        // currentState and 現在状態 are synonyms, as are preState and prev状態. ret must be a
        // StateReference, or the cast throws ClassCastException.
        if ("currentState".equals(fieldOrMethod) || "現在状態".equals(fieldOrMethod)) {
            ret = new CurrentStateReference((StateReference) ret);
        } else if ("preState".equals(fieldOrMethod) || "prev状態".equals(fieldOrMethod)) {
            ret = new PrevStateReference((StateReference) ret);
        } else {
            // Any other property name stops parsing with a DslParserException that names the
            // property.
            throw new DslParserException("illegal 状態参照：「" + fieldOrMethod + "」");
        }
    }

    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName("string");
        return az;
    }

}
