/*
 * Parses an append(...) call on a list receiver into an AppendReference that holds the receiver
 * and a ListReference of the parsed arguments, with result type list. Each argument is resolved by
 * ElementParserFactory. One unresolved argument sets ret to null and stops parsing, leaving
 * returnType unset.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.model.reference.func.AppendReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

public class AppendMethod extends MethodParser {

    public AppendMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    /**
     * find() searches anywhere in the text, so "items.append(a)" matches as well as "append()";
     * the lazy .*? still needs a closing parenthesis after "append(".
     */
    public static boolean isAppendMethod(String str) {
        boolean ret = Pattern.compile("append\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkListType("append", ret, az);
        // Arguments are split on commas outside quotes and parentheses.
        String[] appendStr = DslStringUtils.splitCanma(DslParserUtils.getStrInBrackets(fieldOrMethod));
        ListReference list = new ListReference();
        for (String astr : appendStr) {
            ElementParserFactory inf = new ElementParserFactory(astr, dslModel, dslConfig);
            inf.execute();
            // A null inference means the argument could not be resolved, so the whole call is
            // abandoned instead of building an AppendReference with fewer arguments.
            if (inf.getInference() == null) {
                ret = null;
                return;
            } else {
                list.getList().add(inf.getInference());
            }
        }
        ret = new AppendReference(ret, list);
        returnType = setReturnType("list");
    }
}
