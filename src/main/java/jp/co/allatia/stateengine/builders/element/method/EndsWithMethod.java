/*
 * Parses endsWith(...) on a string receiver into an EndsWithReference whose result type is bool.
 * Exactly one parameter is required; it is parsed by ElementParserFactory and wrapped with the
 * receiver. DataTypeUtils.checkType then tests the parameter's return type against the receiver's
 * attribute class and throws DslParserException on a mismatch. An unresolved parameter sets ret to
 * null and returns before that type test.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.StringElementParser;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.EndsWithReference;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;

public class EndsWithMethod extends MethodParser {

    public EndsWithMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isEndsWithMethod(String str) {
        boolean ret = Pattern.compile("endsWith\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkString("endsWith", ret, az);
        String parameter = DslParserUtils.getStrInBrackets(fieldOrMethod);
        if (StringUtils.isEmpty(parameter)) {
            throw new DslParserException("endsWithメソッドにパラメター設定されていません。「" + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }
        // A string parameter may contain commas, but any other parameter that splits into more
        // than one part, such as endsWith(a,b), is rejected.
        if (!StringElementParser.isString(parameter) && parameter.split(",", -1).length > 1) {
            throw new DslParserException("endsWithメソッドのパラメターひとつしか設定できません。「" + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }
        ElementParserFactory inf = new ElementParserFactory(parameter, dslModel, dslConfig);
        inf.execute();
        if (inf.getInference() == null) {
            ret = null;
            return;
        } else {
            ret = new EndsWithReference(ret, inf.getInference());
            // The parameter type is compared with az, the receiver's attribute class. The check
            // runs after ret has been replaced by the new reference.
            if (!DataTypeUtils.checkType(az, inf.getReturnType())) {
                throw new DslParserException("endsWithメソッドのパラメタの型不正");
            }
        }
        returnType = setReturnType("bool");
    }
}
