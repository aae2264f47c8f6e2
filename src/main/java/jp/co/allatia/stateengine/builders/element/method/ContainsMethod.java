/*
 * Parses contains(...) on a string or list receiver into a ContainsReference whose result type is
 * bool. The local checkType validates the receiver first. The parameter must then be present and
 * single, and is parsed by ElementParserFactory and paired with the receiver. An unresolved
 * parameter sets ret to null and returns before returnType is set.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.StringElementParser;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.ContainsReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;

public class ContainsMethod extends MethodParser {

    public ContainsMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isContainsMethod(String str) {
        boolean ret = Pattern.compile("contains\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkType("contains", ret, az);
        String parameter = DslParserUtils.getStrInBrackets(fieldOrMethod);
        if (StringUtils.isEmpty(parameter)) {
            // Empty brackets are an error here, and the message quotes the source text through
            // getOrignalYaml.
            throw new DslParserException("containsメソッドにパラメター設定されていません。「" + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        // Parameters accepted by StringElementParser.isString skip the comma test, so a string
        // value containing commas is not taken as several parameters. Any other text that splits
        // into more than one part, such as contains(a,b), is rejected.
        if (!StringElementParser.isString(parameter) && parameter.split(",", -1).length > 1) {
            throw new DslParserException("containsメソッドのパラメターひとつしか設定できません。「" + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        ElementParserFactory inf = new ElementParserFactory(parameter, dslModel, dslConfig);
        inf.execute();
        if (inf.getInference() == null) {
            ret = null;
            return;
        } else {
            ret = new ContainsReference(ret, inf.getInference());
        }
        returnType = setReturnType("bool");
    }

    /**
     * Throws DslParserException naming the receiver's id and the function unless the defined type
     * name of az is exactly "list" or "string".
     */
    private void checkType(String functionName, Inference ret, AttributeClazz za) {
        if (!"list".equals(az.getDefTypeName()) && !"string".equals(az.getDefTypeName())) {
            throw new DslParserException("「" + ret.getId() + "」の型不正、" + functionName + "メソッドには、文字列またリストにしか適用しません");
        }
    }
}
