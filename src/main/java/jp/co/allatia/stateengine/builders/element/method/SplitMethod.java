/*
 * Parses split(separator) on a string receiver into a SplitReference whose result type is list.
 * The bracket content is parsed as a single element by ElementParserFactory. If it resolves to
 * nothing, ret becomes null and the method returns without setting returnType.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.SplitReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class SplitMethod extends MethodParser {

    public SplitMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isSplitMethod(String str) {
        boolean ret = Pattern.compile("split\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkString("split", ret, az);
        // There is no emptiness check, so split() hands an empty string to the factory and the
        // result rests on how the factory parses it.
        String splitStr = DslParserUtils.getStrInBrackets(fieldOrMethod);
        ElementParserFactory inf = new ElementParserFactory(splitStr, dslModel, dslConfig);
        inf.execute();
        if (inf.getInference() == null) {
            ret = null;
            return;
        } else {
            ret = new SplitReference(ret, inf.getInference());
        }
        returnType = setReturnType("list");
    }
}
