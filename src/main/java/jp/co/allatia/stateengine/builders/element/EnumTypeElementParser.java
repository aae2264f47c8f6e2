/*
 * Resolves an enum member reference such as "Color.RED", or a bare "RED" when an enum name is
 * given as context, to a constant holding the member's code. The part before the first dot names
 * the enum definition and the rest is the member key; the return type carries that enum
 * definition.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

public class EnumTypeElementParser extends ElementParserFactory {

    private EnumDef enumDef;

    public EnumTypeElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    @Override
    protected void parser(){
        String str = (String)inputObject;
        // A bare member is qualified with the context enum: with enumName "Color", "RED" becomes
        // "Color.RED".
        if(str.indexOf(".") == -1 && enumName != null) {
            str = enumName +"." + str;
        }
        if(str.indexOf(".")> 0) {
            String firStr = str.substring(0, str.indexOf("."));
            enumDef = DslParserUtils.getEnumDef(firStr, dslConfig);
            if(enumDef != null) {
                String memberStr = str.substring(str.indexOf(".")+1);
                // A member missing from the enum gives a null code and no inference, so the
                // element is reported as unknown.
                Object code = enumDef.getMember().get(memberStr);
                if(code instanceof String) {
                    // String codes are converted back to their original YAML text before being
                    // wrapped; codes of other kinds are wrapped as they are.
                    String newcode = DslStringUtils.getOrignalYamlStr((String)code);
                    inference = new ConstantReference<String>(newcode);
                }else if(code != null) {
                    inference = new ConstantReference<Object>(code);
                }
            }
        }
    }
    /**
     * Applies the same qualification as parser() and is true only when the text before the first
     * dot names an enum definition; a leading dot fails because the dot must be at a position
     * greater than 0.
     */
    public static boolean isEnumType(String name, String enumName, DslConfig dslConfig){
        if(name.indexOf(".") == -1 && enumName != null) {
            name = enumName +"." + name;
        }
        if(name.indexOf(".")> 0) {
            String firStr = name.substring(0, name.indexOf("."));
            EnumDef enumDef =  DslParserUtils.getEnumDef(firStr, dslConfig);
            if(enumDef !=null) {
                return true;
            }
        }
        return false;
    }
    @Override
    public AttributeClazz getReturnType(){
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName(DslParserUtils.getWithoutNamespaceName(enumDef.getName()));
        az.setEnumDef(enumDef);
        return az;
    }
}
