/*
 * Handles rule facts, where every key maps to a RuleReference and the return type comes from the
 * rule definition's default value.
 */
package jp.co.allatia.stateengine.builders.element.structelement;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.RuleDatomDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.RuleReference;

public class RuleMemberParser extends MemberParser {

    public RuleMemberParser(String fact, Object obj, DslModel dslModel, DslConfig dslConfig) {
        super(fact, obj, dslModel, dslConfig);
    }

    @Override
    protected Inference getFactInference(String key) {
        // No lookup is done, so any key produces a reference and the result is never null.
        return new RuleReference(key);
    }

    @Override
    protected void createReturnType() {
        // A Boolean default value makes the member Boolean, and any other default leaves
        // returnType as it was.
        if(((RuleDatomDef)ElementParserFactory.getDslConfig(factDslName,dslConfig).getRuleMap().get(factDslName)).getDefaultValue() instanceof Boolean){
            returnType = Boolean.class;
        }
    }

}
