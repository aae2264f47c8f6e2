/*
 * Resolves member expressions on a fact from the read component, using its read map to find the
 * fact and its attribute class map to type members. It produces a ReadReference and sets enumName
 * and returnType. It accepts only members whose first segment is an attribute of the fact.
 */
package jp.co.allatia.stateengine.builders.element.structelement;

import jp.co.allatia.stateengine.builders.MemberType;
import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ReadReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class ReadMemberParser extends MemberParser {

    public ReadMemberParser(String fact, Object obj, DslModel dslModel, DslConfig dslConfig) {
        super(fact, obj, dslModel, dslConfig);
    }

    @Override
    protected Inference getFactInference(String key) {
        // Presence is tested with key, but the reference is built from factDslName, and an absent
        // key yields null.
        if(dslModel.getReadComponent().getReadMap().containsKey(key)){
            return new ReadReference(factDslName);
        }
        return null;
    }

    @Override
    protected void createReturnType() {

        // class型をチェック
        MemberType structAttribute = ElementParserFactory.getStructMemberType(factDslName,fieldStr,dslModel.getReadComponent().getAttributeClazzMap().get(factDslName));
        if( structAttribute.getAttributeClazz() != null && structAttribute.getAttributeClazz().getEnumDef() != null ){
            enumName = DslParserUtils.getWithoutNamespaceName(structAttribute.getAttributeClazz().getEnumDef().getName());
        }
        // A returnType set earlier is left alone, and only an unset one is filled from the member
        // type.
        if( returnType == null ){
            returnType = ElementParserFactory.getClazzFromMemberType(structAttribute);
        }

    }
    @Override
    protected boolean checkMember(String str){

        // The same split as the persister parser is used, so only the segment before the first
        // top-level separator, such as "name" in "name.length()", is checked against the
        // attributes.
        String[] dough = str.split("[\\?!/\\.,]+(?=[^\\)]*(\\(|$))");

        if( !dslModel.getReadComponent().getAttributeClazzMap().get(factDslName).containsKey(dough[0]) ) {
            return false;
        }
        return true;

    }

}
