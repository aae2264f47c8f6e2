/*
 * Parses avg(...) on a list into an average reference whose result type is number. Empty brackets
 * give a plain ListAvgReference over the list itself. Otherwise the bracket text is split on
 * commas into a set of keys for a ListMapAvgReference, so avg(a,b) yields keys {a, b}.
 */
package jp.co.allatia.stateengine.builders.element.method;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.ListAvgReference;
import jp.co.allatia.stateengine.model.reference.func.ListMapAvgReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

import org.apache.commons.lang.StringUtils;

public class AvgMethod extends MethodParser {

    public AvgMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isAvgMethod(String str) {
        boolean ret = Pattern.compile("avg\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkListType("avg", ret, az);
        String avgfield = DslParserUtils.getStrInBrackets(fieldOrMethod);
        if (StringUtils.isEmpty(avgfield)) {
            ret = new ListAvgReference(ret);
        } else {
            // The -1 limit keeps trailing empty parts, so "a," gives {"a", ""}. The HashSet drops
            // duplicates such as "a,a" and keeps no order.
            String[] key = DslParserUtils.getStrInBrackets(fieldOrMethod).split(",", -1);
            Set<String> keys = Sets.newHashSet(key);
            ret = new ListMapAvgReference(ret, keys);
        }
        returnType = setReturnType("number");
    }
}
