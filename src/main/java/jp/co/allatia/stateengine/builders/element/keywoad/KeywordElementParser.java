/*
 * Recognises the rounding keywords up, down and half_up and keeps each as a constant reference
 * typed as string.
 */
package jp.co.allatia.stateengine.builders.element.keywoad;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;

/**
 *
 * キーワードを解析する
 *
 */
public class KeywordElementParser extends ElementParserFactory {

    public KeywordElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    /**
     * 解析
     */
    @Override
    protected void parser() {
        // The keyword text is stored unchanged, so later code receives the same string that was
        // matched.
        inference = new ConstantReference(inputObject);
    }

    /**
     * Only a String equal to one of the three keywords, matched case-sensitively, returns true;
     * any other string or non-string returns false.
     */
    public static boolean isKeyWord(Object inputObject) {
        if (inputObject instanceof String) {
            if ("up".equals(inputObject))
                return true;
            else if ("down".equals(inputObject))
                return true;
            else if ("half_up".equals(inputObject))
                return true;
        }
        return false;
    }

    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName("string");
        return az;
    }

}
