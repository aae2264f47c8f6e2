/*
 * Parses a sum call on a list reference and produces a number. With empty brackets, the list
 * itself is summed through ListSumReference. Otherwise, the comma-separated names are collected
 * into a set, passed to checkSumArgs, and summed through ListMapSumReference.
 */
package jp.co.allatia.stateengine.builders.element.method;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.ListMapSumReference;
import jp.co.allatia.stateengine.model.reference.func.ListSumReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

import org.apache.commons.lang.StringUtils;

public class SumMethod extends MethodParser{

    public SumMethod(String fieldOrMethod, Inference ret, String orinalStr,
            DslModel dslModel, DslConfig dslConfig, int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    /**
     * sum(...) の呼び出しを含むか判定する
     */
    public static boolean isSumMethod(String str) {
        boolean ret = Pattern.compile("sum\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void parser() {
        checkListType("sum", ret, az);
        String sumfield = DslParserUtils.getStrInBrackets(fieldOrMethod);
        if (StringUtils.isEmpty(sumfield)) {
            ret = new ListSumReference(ret);
        } else {
            // The -1 limit keeps empty parts, so "a,,b" yields "a", "" and "b". The set then drops
            // duplicates, so "a,a" becomes just "a".
            String[] key = DslParserUtils.getStrInBrackets(fieldOrMethod).split(",", -1);
            Set<String> keys = Sets.newHashSet(key);
            checkSumArgs(keys, ret, az);
            ret = new ListMapSumReference(ret, keys);
        }
        returnType = setReturnType("number");
    }
}
