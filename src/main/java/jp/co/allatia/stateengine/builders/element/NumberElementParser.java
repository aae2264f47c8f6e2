/*
 * Turns a Number, or text that NumberUtils.isNumeric accepts, into a ConstantReference. Number
 * objects are kept as they are, while text is converted by NumberUtils.toNumber. The reported type
 * is always "number".
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.util.NumberUtils;

import org.apache.commons.lang.ObjectUtils;

public class NumberElementParser extends ElementParserFactory {

	public NumberElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
		super(inputObject, dslModel, dslConfig);
	}

	@Override
	protected void parser() {
		if (inputObject instanceof Number) {
			inference = new ConstantReference(inputObject);
		} else {
			// Reached only for non-Number input. toString throws on null here, so a null input
			// must not be sent to this parser.
			String str = inputObject.toString();
			Object result = NumberUtils.toNumber(str);
			inference = new ConstantReference(result);
		}
	}

	public static boolean isNumber(Object inputObject) {
		return inputObject instanceof Number || NumberUtils.isNumeric(ObjectUtils.toString(inputObject));
	}

	@Override
	public AttributeClazz getReturnType() {
		AttributeClazz az = new AttributeClazz();
		az.setDefTypeName("number");
		return az;
	}

}
