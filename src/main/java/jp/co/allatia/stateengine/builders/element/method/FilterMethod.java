/*
 * Parses filter(condition) on a list into a FilterReference whose result type is list. It builds a
 * dotted path from the orinalStr segments before this call and joins it with the receiver's id to
 * name the filtered list. The condition text and that name go to ListFilterConditonBuilder.
 * Indexed segments wrap ret in ListIndexReference while the path is built. An unknown term in the
 * condition leaves ret null.
 */
package jp.co.allatia.stateengine.builders.element.method;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.ListFilterConditonBuilder;
import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListIndexReference;
import jp.co.allatia.stateengine.model.reference.func.FilterReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.FunctionUtils;

import org.apache.commons.lang.StringUtils;

public class FilterMethod extends MethodParser {

    protected static String randomUUID = UUID.randomUUID().toString();
    protected static AtomicLong seq = new AtomicLong(0);
    protected String factDslName;

    public FilterMethod(String fieldOrMethod, Inference ret, String orinalStr, DslModel dslModel, DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    public static boolean isFilterMethod(String str) {
        boolean ret = Pattern.compile("filter\\(.*?\\)").matcher(str).find();
        return ret;
    }

    @Override
    public void parser() {
        checkListType("filter", ret, az);
        String conditionStr = DslParserUtils.getStrInBrackets(fieldOrMethod);
        FunctionUtils.errorWhenEmpty("filter", conditionStr);
        // The id is taken here, before getListFields runs, because getListFields can replace ret
        // with ListIndexReference wrappers.
        factDslName = ret.getId();
        Condition cn = getListFullConditonStr(conditionStr, factDslName, getListFields(), dslModel, ret);
        // A null condition means the builder met something it could not resolve, so the whole
        // filter is abandoned and returnType stays unset.
        if (cn == null) {
            ret = null;
            return;
        }
        ret = new FilterReference(ret, cn, getFactFieldContactName(factDslName, getListFields()));
        returnType = setReturnType("list");
        // When LIST_INDEX matches fieldOrMethod, the filtered list is wrapped in a
        // ListIndexReference for that position; -1 means no index was found.
        if (getListIndexFromStr(fieldOrMethod) != -1) {
            ret = new ListIndexReference(ret, getListIndexFromStr(fieldOrMethod));
        }
    }

    /**
     * Returns the integer between the first "[" and the first "]" when
     * ElementParserFactory.LIST_INDEX matches, so "items[3]" gives 3, and -1 otherwise.
     * Non-numeric content there makes Integer.valueOf throw NumberFormatException.
     */
    protected int getListIndexFromStr(String str) {
        if (ElementParserFactory.LIST_INDEX.matcher(str).find()) {
            return Integer.valueOf(str.substring(str.indexOf("[") + 1, str.indexOf("]")));
        } else {
            return -1;
        }
    }

    /**
     * Joins the orinalStr segments before position index with dots, so segments a, b, filter(...)
     * with index 2 give "a.b". A segment carrying an index adds its text from "[" onward and also
     * wraps ret in a ListIndexReference. Index 0 returns null.
     */
    protected String getListFields() {
        String listfields = null;
        String[] strs = DslStringUtils.splitDot(orinalStr);
        for (int i = 0; i < index; i++) {
            if (getListIndexFromStr(strs[i]) != -1) {
                ret = new ListIndexReference(ret, getListIndexFromStr(strs[i]));
                if (listfields == null) {
                    listfields = strs[i].substring(strs[i].indexOf("["));
                }
                listfields = listfields + "." + strs[i].substring(strs[i].indexOf("["));
            } else {
                if (listfields == null) {
                    listfields = strs[i];
                } else {
                    listfields = listfields + "." + strs[i];
                }
            }
        }
        return listfields;
    }

    /**
     * A null or empty path means the list is the receiver itself, so only its id is used;
     * otherwise the result is "id.path", such as "order.items".
     */
    protected String getFactFieldContactName(String factDslName, String listfields) {
        if (StringUtils.isEmpty(listfields)) {
            return factDslName;
        } else {
            return factDslName + "." + listfields;
        }
    }

    protected Condition getListFullConditonStr(String conditon, String factDslName, String listfields,
            DslModel dslModel, Inference listReference) {
        ListFilterConditonBuilder cb = new ListFilterConditonBuilder(dslConfig, dslModel)
                .with(conditon)
                .factFieldContactName(getFactFieldContactName(factDslName, listfields));
        Condition cn = (Condition) cb.build();
        // An unknown reported after build() means the condition referred to something unresolved,
        // so null is returned for the caller to abandon the filter.
        if (cb.getUnknown() != null) {
            return null;
        }
        return cn;
    }
}
