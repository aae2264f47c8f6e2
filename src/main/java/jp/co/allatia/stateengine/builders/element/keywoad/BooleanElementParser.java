/*
 * Parses a boolean literal into a constant reference and reports its type as bool. isBoolean
 * selects this parser, and parser converts the input through TypeConverter.
 */
package jp.co.allatia.stateengine.builders.element.keywoad;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

/**
 * ブール型は解析実装クラス。
 *
 */
public class BooleanElementParser extends ElementParserFactory{

    public BooleanElementParser(
            Object inputObject,
            DslModel dslModel,
            DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    /**
     * 解析
     */
    @Override
    protected void parser() {
        inference = new ConstantReference(TypeConverter.convert(inputObject).toBoolean());
    }

    public static boolean isBoolean(Object inputObject) {
        // Matches the exact lowercase strings true and false, case-sensitively, or any Boolean
        // object, so the strings TRUE or True give false.
        return Boolean.TRUE.toString().equals(inputObject)
                || Boolean.FALSE.toString().equals(inputObject)
                || inputObject instanceof Boolean;
    }

    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        // The type name bool is fixed and does not depend on the input value.
        az.setDefTypeName("bool");
        return az;
    }

}
