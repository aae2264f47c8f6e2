/*
 * Resolves member expressions on variant facts and checks how they are used. The return type comes
 * from two sources. A variant whose definition has a struct map is typed through the struct
 * attribute class map. Any other variant is typed from the variant's own return value class.
 * checkMember limits the first segment to known struct attributes or map keys. The sum, string and
 * list checks throw DslParserException when a variant's operation or return class does not fit the
 * method applied.
 */
package jp.co.allatia.stateengine.builders.element.structelement;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.builders.MemberType;
import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.VariantDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.variant.AbstractVariant;
import jp.co.allatia.stateengine.model.datom.variant.CommonVariant;
import jp.co.allatia.stateengine.model.datom.variant.ConditionVariant;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.model.reference.MapReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class VariantMemberParser extends MemberParser{


    public VariantMemberParser(String fact, Object obj, DslModel dslModel, DslConfig dslConfig) {
        super(fact, obj, dslModel, dslConfig);
    }

    @Override
    protected Inference getFactInference(String key) {
        return dslModel.getVariantComponent().getVariantMap().get(key);
    }

    @Override
    protected void createReturnType() {

        // The variant definition in DslConfig decides the branch, and only a definition with a
        // struct map is typed per field.
        if(((VariantDef)ElementParserFactory.getDslConfig(factDslName,dslConfig).getVariantMap().get(factDslName)).getStructMap() != null) {
            // Without a field there is no member to type, so the struct branch leaves returnType
            // and enumName untouched.
            if( fieldStr != null ) {
                // class型をチェック
                MemberType structAttribute = ElementParserFactory.getStructMemberType(factDslName, fieldStr, dslModel.getVariantComponent().getStructAttributeClazzMap().get(factDslName));
                // As in the persister and read parsers, a null attribute class skips the enum check.
                if( structAttribute.getAttributeClazz() != null && structAttribute.getAttributeClazz().getEnumDef() != null ){
                    enumName = DslParserUtils.getWithoutNamespaceName(structAttribute.getAttributeClazz().getEnumDef().getName());
                }
                // An already chosen returnType takes precedence over the struct member's class.
                if (returnType == null) {
                    returnType = ElementParserFactory.getClazzFromMemberType(structAttribute);
                }
            }
        }else{
            // Non-struct variants take their type from the variant itself, and this happens only
            // when no field is given and no type has been set yet.
            AbstractVariant v = (AbstractVariant)getFactInference(factDslName);
            if(v != null && fieldStr == null && returnType == null){
                // A dot after the first character, as in "prices.total", means a key into a map
                // operation, so the type stays unset here. A leading dot at index 0 does not
                // count.
                if(v.getOperation() instanceof MapReference && inputObject.toString().indexOf(".") > 0){
                    return;
                }
                // A condition variant that returns a Map and is accessed with a dotted input also
                // leaves the type unset.
                if(v instanceof ConditionVariant && inputObject.toString().indexOf(".") > 0 && v.getReturnValueClazz().equals(Map.class) ){
                    return;
                }
                returnType = v.getReturnValueClazz();}
        }
    }

    @Override
    protected boolean checkMember(String str){

        // Only segments outside parentheses are separated, so the first segment of
        // "amount.round(1.5)" is "amount".
        String[] dough = str.split("[\\?!/\\.,]+(?=[^\\)]*(\\(|$))");

        // This test applies only when the fact has a struct attribute map, and then the first
        // segment must be one of its attributes.
        if( dslModel.getVariantComponent().getStructAttributeClazzMap().containsKey(factDslName) &&
                !dslModel.getVariantComponent().getStructAttributeClazzMap().get(factDslName).containsKey(dough[0]) ) {
            return false;
        }
        // For a map-operation variant, the first segment must also be a key of that map.
        AbstractVariant aval = (AbstractVariant)dslModel.getVariantComponent().getVariantMap().get(factDslName);
        if( aval.getOperation() instanceof MapReference &&
                !((MapReference)aval.getOperation()).getMap().containsKey(dough[0]) ){
            return false;
        }
        return true;

    }

    @Override
    protected void checkSumArgs(Set<String> sumArg,Inference infer){
        // Only a common variant whose operation is a list is checked, and every element of that
        // list must be a map that holds all the sum keys.
        if(infer instanceof CommonVariant) {
            Inference operation = ((CommonVariant)infer).getOperation();
            if( operation instanceof ListReference ) {
                List<Inference> list = ((ListReference)operation).getList();
                for( Inference listobj : list ){
                    if ((listobj instanceof MapReference)) {
                        if (!((MapReference) listobj).getMap().keySet().containsAll(sumArg)) {
                            throw new DslParserException("Mapに含めていないキーが指定されています。「" + diffSet(sumArg, (((MapReference) listobj).getMap().keySet()))  + "」");
                        }
                    }else{
                        // A list element that is not a map cannot be summed by key, so any sum key
                        // on it is rejected.
                        throw new DslParserException("リスト型なので、合計キーを指定できません。「" + sumArg + "」");
                    }
                }
            }
        }
    }
    /**
     * Returns the sum keys missing from the map, so that the error can name them. For example, the
     * sum keys {a, b, c} checked against the map keys {a, b} give {c}. The work is done on new
     * sets, so the arguments are not modified.
     */
    protected Set<String> diffSet(Set<String> sumArg, Set<String> mapkeys) {

        Set<String> src1 = Sets.newHashSet(sumArg);
        src1.addAll(sumArg);

        Set<String> src2 = Sets.newHashSet(mapkeys);
        src2.addAll(mapkeys);

        src1.removeAll(src2);
        return src1;
    }

    @Override
    protected void checkString(String word,Inference infer){
        // Only variants are checked, and other inference types pass without error.
        if(infer instanceof AbstractVariant) {
            if (!((AbstractVariant) infer).getReturnValueClazz().equals(String.class)) {
                throw new DslParserException("「" + infer.getId() + "」の型不正、" + word + "メソッドには、文字列にしか適用しません");
            }
        }
    }
    @Override
    protected void checkListType(String word,Inference infer){
        // A variant passes only when its return value class is exactly List.
        if(infer instanceof AbstractVariant) {
            if (!List.class.equals(((AbstractVariant) infer).getReturnValueClazz())) {
                throw new DslParserException("「" + infer.getId() + "」の型不正、" + word + "メソッドには、リストにしか適用しません");
            }
        }
    }
}
