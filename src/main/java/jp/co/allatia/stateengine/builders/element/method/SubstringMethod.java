/*
 * Parses a substring(begin) or substring(begin, end) call in the DSL and wraps the current
 * reference ret in a SubstringReference that yields a string. The receiver is checked as a string
 * first. The bracket text is then split on commas, and literal decimals and negative integers are
 * rejected. Each remaining part is parsed by ElementParserFactory and must resolve to a number
 * type. If a part's parse yields no inference, parser returns without changing ret or returnType.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.SubstringReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.NumberUtils;

import org.apache.commons.lang.StringUtils;

public class SubstringMethod extends MethodParser{

    public SubstringMethod(String fieldOrMethod, Inference ret, String orinalStr,
            DslModel dslModel, DslConfig dslConfig, int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    /**
     * substring(...) の呼び出しを含むか判定する
     */
    public static boolean isSubstringMethod(String str) {
        // Because it uses find, this is a contains test: the lazy pattern matches "substring("
        // plus the nearest later ")" anywhere in the text, for example inside "a.substring(1)".
        boolean ret = Pattern.compile("substring\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkString("substring", ret, az);
        String parameter = DslParserUtils.getStrInBrackets(fieldOrMethod);
        if (StringUtils.isEmpty(parameter)) {
            // substringメソッドのパラメーター未設定
            throw new DslParserException("substringメソッドにパラメーター設定されていません。「"
                    + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        // split without a limit drops trailing empty parts, so "1," counts as one parameter. A
        // whitespace-only part, such as the first one in " ,2", is kept here and rejected later as
        // empty after trimming.
        String[] pars = parameter.split(",");
        if (pars.length > 2) {
            // substringメソッドの最大パラメーター数は、2です。
            throw new DslParserException("substringメソッドにの最大パラメーター数は、2です。「"
                    + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        // Rejects the first part when NumberUtils classifies it as a decimal of either sign or as
        // a negative integer. Other text, such as a field reference, goes on to be parsed.
        if (pars.length >= 1
                && (NumberUtils.isPositiveDecimal(pars[0].trim())
                        || NumberUtils.isNegativeDecimal(pars[0].trim())
                        || NumberUtils.isNegativeInteger(pars[0].trim()))) {
            // substringメソッドにパラメーター値不正です。
            throw new DslParserException("substringメソッドにパラメーター値不正です。「"
                    + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        if (pars.length == 2
                && (NumberUtils.isPositiveDecimal(pars[1].trim())
                        || NumberUtils.isNegativeDecimal(pars[1].trim())
                        || NumberUtils.isNegativeInteger(pars[1].trim()))) {
            // substringメソッドにパラメーター値不正です。
            throw new DslParserException("substringメソッドにパラメーター値不正です。「"
                    + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        Inference beginIndex = null;
        Inference endIndex = null;
        if (pars.length >= 1) {
            beginIndex = getParamater(pars[0].trim());
            if (beginIndex == null) {
                return;
            }
        }

        if (pars.length == 2) {
            endIndex = getParamater(pars[1].trim());
            if (endIndex == null) {
                return;
            }
        }

        // Reached only when every given part parsed to an inference; endIndex stays null for the
        // one-argument form.
        ret = new SubstringReference<>(ret, beginIndex, endIndex);
        returnType = setReturnType("string");
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    private Inference getParamater(String par) {
        if (StringUtils.isEmpty(par)) {
            // substringメソッドにのパラメーターがempty
            throw new DslParserException("substringメソッドにのパラメーターがemptyです。「"
                    + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }

        //パース
        ElementParserFactory factory = new ElementParserFactory(par, dslModel, dslConfig);
        factory.execute();

        // A null return type passes this check; only a known type other than number is rejected.
        if (factory.getReturnType() != null && !"number".equals(factory.getReturnType().getDefTypeName())) {
            // substringメソッドにパラメーター型不正
            throw new DslParserException("substringメソッドにパラメーター型が不正です。「"
                    + DslStringUtils.getOrignalYaml(orinalStr) + "」");
        }
        return factory.getInference();
    }
}
