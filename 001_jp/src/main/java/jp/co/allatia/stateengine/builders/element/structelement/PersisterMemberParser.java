/*
 * Resolves member expressions on a fact whose data comes from the persister component. It wraps
 * the fact's persister get operation in a reference, and it takes the member's return type and
 * enum name from the persister's attribute class map for that fact. A member is accepted only when
 * its first segment is an attribute of that map. The overrides read the factDslName and fieldStr
 * held by MemberParser and write its enumName and returnType.
 */
package jp.co.allatia.stateengine.builders.element.structelement;

import jp.co.allatia.stateengine.builders.MemberType;
import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.FactReference;
import jp.co.allatia.stateengine.model.reference.StructFieldReference;
import jp.co.allatia.stateengine.model.reference.persister.PersisterGet;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class PersisterMemberParser  extends MemberParser{

    public PersisterMemberParser(String fact, Object obj, DslModel dslModel, DslConfig dslConfig) {
        super(fact, obj, dslModel, dslConfig);
    }

    @Override
    protected Inference getFactInference(String key) {
        // The lookup is by factDslName, and the result is null when the persister defines no get
        // operation for the fact.
        if(dslModel.getPersisterComponent().getGetOperation().containsKey(factDslName)){
            return new StructFieldReference(new FactReference(factDslName, new PersisterGet( dslModel.getPersisterComponent().getGetOperation().get(factDslName))));
        }
        return null;
    }

    @Override
    protected void createReturnType() {

        // class型をチェック
        MemberType structAttribute = ElementParserFactory.getStructMemberType(factDslName,fieldStr,dslModel.getPersisterComponent().getAttributeClazzMap().get(factDslName));
        // enumName is set only when the attribute class exists and has an enum definition, and the
        // name is stored with its namespace removed.
        if( structAttribute.getAttributeClazz() != null && structAttribute.getAttributeClazz().getEnumDef() != null ){
            enumName = DslParserUtils.getWithoutNamespaceName(structAttribute.getAttributeClazz().getEnumDef().getName());
        }
        // A returnType that is already set is kept, and only an unset one is derived from the
        // member type.
        if( returnType == null ){
            returnType = ElementParserFactory.getClazzFromMemberType(structAttribute);
        }

    }
    @Override
    protected boolean checkMember(String str){

        // The split is on runs of ?, !, /, . or , that lie outside parentheses, so
        // "items.sum(a,b)" gives "items" first, while the comma inside "(a,b)" is left unsplit.
        String[] dough = str.split("[\\?!/\\.,]+(?=[^\\)]*(\\(|$))");

        if( !dslModel.getPersisterComponent().getAttributeClazzMap().get(factDslName).containsKey(dough[0]) ) {
            return false;
        }
        return true;

    }
}
