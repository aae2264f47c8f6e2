/*
 * Parses format(...) on a string receiver into a FormatReference holding a ListReference of its
 * arguments, with result type string. The argument text is split on every comma and each trimmed
 * part is parsed by ElementParserFactory. If any part cannot be resolved, ret is set to null and
 * returnType stays unset.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.model.reference.func.FormatReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class FormatMethod extends MethodParser {

    public FormatMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isFormatMethod(String str) {
        boolean ret = Pattern.compile("format\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkString("format", ret, az);
        // Unlike append, this plain split ignores quotes and parentheses, so a string argument
        // containing a comma becomes two parts. Empty brackets give one empty argument.
        String[] parameterStr = DslParserUtils.getStrInBrackets(fieldOrMethod).split(",", -1);
        ListReference list = new ListReference();
        for (String astr : parameterStr) {
            ElementParserFactory inf = new ElementParserFactory(astr.trim(), dslModel, dslConfig);
            inf.execute();
            if (inf.getInference() == null) {
                ret = null;
                return;
            } else {
                list.getList().add(inf.getInference());
            }
        }
        ret = new FormatReference(ret, list);
        returnType = setReturnType("string");
    }

}
