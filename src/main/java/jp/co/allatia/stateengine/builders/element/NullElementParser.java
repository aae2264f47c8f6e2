/*
 * Handles a Java null element by wrapping it in a ConstantReference. isNull accepts only an actual
 * null reference, not text such as "null".
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;

/**
 * NullElementParserです。
 *
 */
public class NullElementParser extends ElementParserFactory {

    public NullElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    @Override
    protected void parser() {
        // When this parser is chosen through isNull, the wrapped value is null itself.
        inference = new ConstantReference(inputObject);
    }

    public static boolean isNull(Object inputObject) {
        return inputObject == null;
    }

}
