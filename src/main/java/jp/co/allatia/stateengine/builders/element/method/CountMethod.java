/*
 * Parses count() on a list into a CountReference whose result type is number. Unlike the other
 * methods, count takes no argument. Any non-blank text between the brackets raises
 * DslParserException, and by then ret and returnType have already been replaced.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.CountReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;

public class CountMethod extends MethodParser {

    public CountMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isCountMethod(String str) {
        boolean ret = Pattern.compile("count\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkListType("count", ret, az);
        ret = new CountReference(ret);
        returnType = setReturnType("number");
        String parameter = DslParserUtils.getStrInBrackets(fieldOrMethod);
        // isNotBlank treats whitespace-only content as empty, so "count( )" is accepted while
        // "count(x)" throws.
        if (StringUtils.isNotBlank(parameter)) {
            throw new DslParserException("countメソッドのパラメタが設定されています。「" + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }
    }
}
