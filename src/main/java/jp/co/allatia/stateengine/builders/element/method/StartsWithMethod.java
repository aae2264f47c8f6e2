/*
 * Parses startsWith(...) on a string receiver into a StartsWithReference whose result type is
 * bool. Exactly one non-empty parameter is required; it is parsed by ElementParserFactory and
 * wrapped with the receiver. An unresolved parameter sets ret to null and returns before
 * returnType is set. Unlike endsWith, no check compares the parameter's type with the receiver.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.StringElementParser;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.StartsWithReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;

public class StartsWithMethod extends MethodParser {

    public StartsWithMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel,
            DslConfig dslConfig, int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isStartsWithMethod(String str) {
        boolean ret = Pattern.compile("startsWith\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkString("startsWith", ret, az);
        String parameter = DslParserUtils.getStrInBrackets(fieldOrMethod);
        // Empty brackets throw DslParserException, with the source text quoted through
        // getOrignalYaml.
        if (StringUtils.isEmpty(parameter)) {
            throw new DslParserException("startsWithメソッドにパラメター設定されていません。「" + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        // String parameters may hold commas, but any other parameter that splits into two or more
        // parts, such as startsWith(a,b), is rejected.
        if (!StringElementParser.isString(parameter) && parameter.split(",", -1).length > 1) {
            throw new DslParserException("startsWithメソッドのパラメターひとつしか設定できません。「" + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        ElementParserFactory inf = new ElementParserFactory(parameter, dslModel, dslConfig);
        inf.execute();
        if (inf.getInference() == null) {
            ret = null;
            return;
        } else {
            ret = new StartsWithReference(ret, inf.getInference());
        }
        returnType = setReturnType("bool");
    }
}
