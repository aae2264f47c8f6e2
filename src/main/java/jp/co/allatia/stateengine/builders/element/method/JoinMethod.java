/*
 * Parses join(separator) on a list into a JoinReference whose result type is string. The whole
 * bracket content is parsed as one element by ElementParserFactory, with no count check or
 * trimming. An unresolved element sets ret to null before returning.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.JoinReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class JoinMethod extends MethodParser {

    public JoinMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isJoinMethod(String str) {
        boolean ret = Pattern.compile("join\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkListType("join", ret, az);
        String joinStr = DslParserUtils.getStrInBrackets(fieldOrMethod);
        // No comma split happens here, so join(a,b) passes "a,b" to the factory as a single
        // element.
        ElementParserFactory inf = new ElementParserFactory(joinStr, dslModel, dslConfig);
        inf.execute();
        if (inf.getInference() == null) {
            ret = null;
            return;
        } else {
            ret = new JoinReference(ret, inf.getInference());
        }
        returnType = setReturnType("string");
    }
}
