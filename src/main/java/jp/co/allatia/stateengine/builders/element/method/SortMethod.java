/*
 * Parses sort() on a list into a SortReference whose result type is list. parser never reads the
 * bracket text, so sort(x) builds the same reference as sort().
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.SortReference;

public class SortMethod extends MethodParser {

    public SortMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    /**
     * Matches "sort(" followed by ")" anywhere in the text, including inside a longer segment.
     */
    public static boolean isSortMethod(String str) {
        boolean ret = Pattern.compile("sort\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkListType("sort", ret, az);
        ret = new SortReference(ret);
        returnType = setReturnType("list");
    }

}
