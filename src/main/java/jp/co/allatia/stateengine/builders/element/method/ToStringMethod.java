/*
 * Parses a toString call by wrapping the current reference in a TypeWrapperReference that targets
 * String and setting the result type to string.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.TypeWrapperReference;

public class ToStringMethod extends MethodParser{

    public ToStringMethod(String fieldOrMethod, Inference ret, String orinalStr,
            DslModel dslModel, DslConfig dslConfig, int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }


    public static boolean isToStringMethod(String str) {
        // Like the other method checks, this finds "toString(" followed by any later ")" anywhere
        // in the text.
        boolean ret = Pattern.compile("toString\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void parser() {
        // The text inside the brackets is never read, so toString(x) is handled the same as
        // toString().
        ret = new TypeWrapperReference(ret, String.class);
        returnType = setReturnType("string");
    }
}
