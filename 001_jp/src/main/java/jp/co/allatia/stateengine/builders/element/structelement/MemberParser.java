/*
 * Turns a DSL reference such as order.items.filter(price>100).count() into a chain of Inference
 * objects and records the type that chain yields. parserStructMember splits the text into segments
 * and roots the chain with the subclass's getFactInference. It then wraps the chain once per
 * segment: known functions become function references and fix returnType, while other segments
 * become member or list-index references and extend the listfields path used to qualify filter
 * conditions. Function arguments are parsed by nested ElementParserFactory runs, and filter
 * conditions go through getListFullConditonStr. Afterwards the text after the first dot is checked
 * with checkMember, stripped of function calls into fieldStr, and handed to the subclass's
 * createReturnType.
 */
package jp.co.allatia.stateengine.builders.element.structelement;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.ConditonBuilder;
import jp.co.allatia.stateengine.builders.ListFilterConditonBuilder;
import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.StringElementParser;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.condition.Expression;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.model.reference.ListIndexReference;
import jp.co.allatia.stateengine.model.reference.ListObjectReference;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.model.reference.MemberReference;
import jp.co.allatia.stateengine.model.reference.func.AppendReference;
import jp.co.allatia.stateengine.model.reference.func.ContainsReference;
import jp.co.allatia.stateengine.model.reference.func.CountReference;
import jp.co.allatia.stateengine.model.reference.func.EndsWithReference;
import jp.co.allatia.stateengine.model.reference.func.FilterReference;
import jp.co.allatia.stateengine.model.reference.func.FormatReference;
import jp.co.allatia.stateengine.model.reference.func.JoinReference;
import jp.co.allatia.stateengine.model.reference.func.ListAvgReference;
import jp.co.allatia.stateengine.model.reference.func.ListMapAvgReference;
import jp.co.allatia.stateengine.model.reference.func.ListMapSumReference;
import jp.co.allatia.stateengine.model.reference.func.ListSumReference;
import jp.co.allatia.stateengine.model.reference.func.SortReference;
import jp.co.allatia.stateengine.model.reference.func.SplitReference;
import jp.co.allatia.stateengine.model.reference.func.StartsWithReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.FunctionUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 構造体のメンバー参照と関数呼び出しを解析します。
 */
public abstract class MemberParser {
    
    /**
     * Patterns that remove function calls from fieldStr; each lazily matches from any single
     * character before the name up to the first closing parenthesis. Being a HashSet, the order in
     * which they are applied is unspecified.
     */
    public static Set<Pattern> MEMBER_FUNCTION_PATTERN = Sets.newHashSet();
    
    static {
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".filter\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".join\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".sort\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".split\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".copy\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".format\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".append\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".startsWith\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".endsWith\\(.*?\\)"));
        MEMBER_FUNCTION_PATTERN.add(Pattern.compile(".contains\\(.*?\\)"));
    }
    
    /**
     * Name of the fact this parser resolves; compared with the first segment of the input and used
     * as the root of qualified list paths.
     */
    protected String factDslName;
    protected Object inputObject;
    protected DslModel dslModel;
    protected DslConfig dslConfig;
    /**
     * Text after the first dot of the input with function calls removed; stays null when the input
     * has no dot after its first character. Read by createReturnType in subclasses.
     */
    protected String fieldStr;
    /**
     * Result chain; stays null when the fact cannot be rooted or an argument expression fails to
     * resolve.
     */
    protected Inference inference;
    /**
     * Set by a function segment and reset to null by a plain member segment, so after the loop it
     * reflects the last segment and subclasses can tell whether to derive it from the member
     * definition.
     */
    protected Class<?> returnType;
    /**
     * Filled only by subclasses in createReturnType.
     */
    protected String enumName;
    
    /**
     * MemberParserのコンストラクタです。 各メンバーを初期化します。
     *
     * @param factDslName      ファクトDSL名
     * @param inputObject       DSL定義から得た入力オブジェクト
     * @param dslModel          全体の定義情報
     * @param dslConfig         全体の設定情報
     */
    public MemberParser(String factDslName, Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        this.factDslName = factDslName;
        this.inputObject = inputObject;
        this.dslModel = dslModel;
        this.dslConfig = dslConfig;
    }
    
    /**
     * 構造要素情報解析します。
     */
    public void parserStructMember() {
        
        // The input is expected to be a String; any other object fails this cast.
        String str = (String) inputObject;
        // Exact match: the whole input names the fact, and an index in the fact name itself, e.g.
        // items[1], wraps the fact inference in a ListIndexReference with index 1.
        if (DslParserUtils.isSameName(factDslName, str, dslConfig)) {
            if (getListIndexFromStr(factDslName) != -1) {
                inference = new ListIndexReference(getFactInference(factDslName), getListIndexFromStr(factDslName));
            } else {
                inference = getFactInference(factDslName);
            }
            // A fact the subclass cannot root leaves inference null and skips the field check and
            // return type.
            if (inference == null) {
                return;
            }
        } else {
            // 完全マッチしない場合
            String[] strs = str.split("[\\?!/\\.,]+(?=[^\\)]*(\\(|$))");
            // The list index is dropped before comparing, so items[0] is compared as items while
            // the index is still read from strs[0].
            String factName = strs[0].indexOf("[") != -1
                    ? strs[0].substring(0, strs[0].indexOf("["))
                            : strs[0];
            if (DslParserUtils.isSameName(factDslName, factName, dslConfig)) { // リスト情報は除いて同じ
                if (getListIndexFromStr(strs[0]) != -1) {
                    inference = new ListIndexReference(getFactInference(factDslName), getListIndexFromStr(strs[0]));
                } else {
                    inference = getFactInference(factDslName);
                }
                if (inference == null) {
                    return;
                }
            }
            // Segment results are accumulated in this local, which shadows the field, and copied
            // to the field only after the loop; the argument-parsing branches clear the field
            // themselves before returning early.
            Object inference = this.inference;
            if (strs.length > 1) {
                // Dotted path of the member segments seen so far, e.g. items or items[0].tags;
                // filter uses it to name the list it filters, and function segments never extend
                // it.
                String listfields = null;
                for (int i = 1; i < strs.length; i++) {
                    // Functions are recognised by substring, so the order of these tests decides
                    // which branch a segment takes; a segment containing sum( anywhere is handled
                    // as sum.
                    if (isFilterFunction(strs[i])) {
                        checkListType("filter", (Inference) inference);
                        String conditionStr = DslParserUtils.getStrInBrackets(strs[i]);
                        FunctionUtils.errorWhenEmpty("filter", conditionStr);
                        // A null condition, caused by an unresolved reference in it, ends parsing
                        // before the chain is copied to the field.
                        Condition cn = getListFullConditonStr(conditionStr, factDslName, listfields, dslModel);
                        if (cn == null) {
                            return;
                        }
                        // Example: input order.items.filter(price>100) with fact order has
                        // listfields items at this point, so the filter is tagged with
                        // order.items.
                        inference = new FilterReference((Inference) inference, cn,
                                getFactFieldContactName(factDslName, listfields));
                        returnType = List.class;
                        // An index on the call segment wraps the filtered list in a
                        // ListIndexReference.
                        if (getListIndexFromStr(strs[i]) != -1) {
                            inference = new ListIndexReference((Inference) inference, getListIndexFromStr(strs[i]));
                        }
                    } else if (isCountFunction(strs[i])) {
                        checkListType("count", (Inference) inference);
                        inference = new CountReference((Inference) inference);
                        returnType = Integer.class;
                        // count takes no arguments; anything non-blank inside the brackets is
                        // rejected after the reference is built.
                        String parameter = DslParserUtils.getStrInBrackets(strs[i]);
                        if (StringUtils.isNotBlank(parameter)) {
                            throw new DslParserException(
                                    "countメソッドのパラメタが設定されています。「" + DslStringUtils.getOrignalYaml(str) + "」");
                        }
                    } else if (isSumFunction(strs[i])) {
                        checkListType("sum", (Inference) inference);
                        String sumfield = DslParserUtils.getStrInBrackets(strs[i]);
                        // Empty brackets sum the list elements themselves; otherwise the
                        // comma-separated keys name the map entries to sum.
                        if (StringUtils.isEmpty(sumfield)) {
                            inference = new ListSumReference((Inference) inference);
                        } else {
                            // The -1 limit keeps empty pieces and the set drops duplicates, so
                            // a,a, becomes the set of a and the empty string.
                            String[] key = DslParserUtils.getStrInBrackets(strs[i]).split(",", -1);
                            Set<String> keys = Sets.newHashSet(key);
                            // No-op in this class; a subclass may override it to reject keys.
                            checkSumArgs(keys, (Inference) inference);
                            inference = new ListMapSumReference((Inference) inference, keys);
                        }
                        returnType = Double.class;
                    } else if (isAvgFunction(strs[i])) {
                        checkListType("avg", (Inference) inference);
                        String avgfield = DslParserUtils.getStrInBrackets(strs[i]);
                        if (StringUtils.isEmpty(avgfield)) {
                            inference = new ListAvgReference((Inference) inference);
                        } else {
                            String[] key = DslParserUtils.getStrInBrackets(strs[i]).split(",", -1);
                            Set<String> keys = Sets.newHashSet(key);
                            inference = new ListMapAvgReference((Inference) inference, keys);
                        }
                        // sum and avg both report Double, whichever form is used.
                        returnType = Double.class;
                    } else if (isSplitFunction(strs[i])) {
                        checkString("split", (Inference) inference);
                        String splitStr = DslParserUtils.getStrInBrackets(strs[i]);
                        // The separator is itself a DSL expression parsed by a fresh
                        // ElementParserFactory; if it cannot be resolved, the whole parse yields a
                        // null inference.
                        ElementParserFactory inf = new ElementParserFactory(splitStr, dslModel, dslConfig, null);
                        inf.execute();
                        if (inf.getInference() == null) {
                            this.inference = null;
                            return;
                        }
                        inference = new SplitReference((Inference) inference, inf.getInference());
                        returnType = List.class;
                    } else if (isSortFunction(strs[i])) {
                        checkListType("sort", (Inference) inference);
                        inference = new SortReference((Inference) inference);
                        returnType = List.class;
                    } else if (isJoinFunction(strs[i])) {
                        checkListType("join", (Inference) inference);
                        String joinStr = DslParserUtils.getStrInBrackets(strs[i]);
                        ElementParserFactory inf = new ElementParserFactory(joinStr, dslModel, dslConfig, null);
                        inf.execute();
                        if (inf.getInference() == null) {
                            this.inference = null;
                            return;
                        }
                        inference = new JoinReference((Inference) inference, inf.getInference());
                        returnType = List.class;
                    } else if (isAppendFunction(strs[i])) {
                        checkListType("append", (Inference) inference);
                        // Every comma-separated argument becomes its own inference in a
                        // ListReference; one unresolvable argument discards the whole result.
                        String[] appendStr = DslParserUtils.getStrInBrackets(strs[i]).split(",", -1);
                        ListReference list = new ListReference();
                        for (String astr : appendStr) {
                            ElementParserFactory inf = new ElementParserFactory(astr, dslModel, dslConfig, null);
                            inf.execute();
                            if (inf.getInference() == null) {
                                this.inference = null;
                                return;
                            }
                            list.getList().add(inf.getInference());
                        }
                        inference = new AppendReference((Inference) inference, list);
                        returnType = List.class;
                    } else if (isFormatFunction(strs[i])) {
                        checkString("format", (Inference) inference);
                        String[] parameterStr = DslParserUtils.getStrInBrackets(strs[i]).split(",", -1);
                        ListReference list = new ListReference();
                        for (String astr : parameterStr) {
                            // Arguments are trimmed before parsing, so format(a, b) resolves b
                            // without its leading space.
                            ElementParserFactory inf = new ElementParserFactory(astr.trim(), dslModel, dslConfig, null);
                            inf.execute();
                            if (inf.getInference() == null) {
                                this.inference = null;
                                return;
                            }
                            list.getList().add(inf.getInference());
                        }
                        inference = new FormatReference((Inference) inference, list);
                        returnType = String.class;
                    } else if (isContainsFunction(strs[i])) {
                        // contains calls neither checkString nor checkListType on its receiver
                        // before its arguments are checked.
                        String parameter = DslParserUtils.getStrInBrackets(strs[i]);
                        if (StringUtils.isEmpty(parameter)) {
                            throw new DslParserException(
                                    "containsメソッドにパラメーター設定されていません。「" + DslStringUtils.getOrignalYaml(str) + "」");
                        }
                        // When StringElementParser.isString accepts the argument, commas in it are
                        // allowed; any other argument with a comma counts as several parameters
                        // and is rejected.
                        if (!StringElementParser.isString(parameter) && parameter.split(",", -1).length > 1) {
                            throw new DslParserException(
                                    "containsメソッドのパラメーターひとつしか設定できません。「" + DslStringUtils.getOrignalYaml(str) + "」");
                        }
                        ElementParserFactory inf = new ElementParserFactory(parameter, dslModel, dslConfig, null);
                        inf.execute();
                        if (inf.getInference() == null) {
                            this.inference = null;
                            return;
                        }
                        inference = new ContainsReference((Inference) inference, inf.getInference());
                        returnType = Boolean.class;
                    } else if (isStartsWithFunction(strs[i])) {
                        // Same argument rules as contains, preceded by the string check on the
                        // receiver; endsWith below follows the same steps.
                        checkString("startsWith", (Inference) inference);
                        String parameter = DslParserUtils.getStrInBrackets(strs[i]);
                        if (StringUtils.isEmpty(parameter)) {
                            throw new DslParserException(
                                    "startsWithメソッドにパラメーター設定されていません。「" + DslStringUtils.getOrignalYaml(str) + "」");
                        }
                        if (!StringElementParser.isString(parameter) && parameter.split(",", -1).length > 1) {
                            throw new DslParserException(
                                    "startsWithメソッドのパラメーターひとつしか設定できません。「" + DslStringUtils.getOrignalYaml(str) + "」");
                        }
                        ElementParserFactory inf = new ElementParserFactory(parameter, dslModel, dslConfig, null);
                        inf.execute();
                        if (inf.getInference() == null) {
                            this.inference = null;
                            return;
                        }
                        inference = new StartsWithReference((Inference) inference, inf.getInference());
                        returnType = Boolean.class;
                    } else if (isEndsWithFunction(strs[i])) {
                        checkString("endsWith", (Inference) inference);
                        String parameter = DslParserUtils.getStrInBrackets(strs[i]);
                        if (StringUtils.isEmpty(parameter)) {
                            throw new DslParserException(
                                    "endsWithメソッドにパラメーター設定されていません。「" + DslStringUtils.getOrignalYaml(str) + "」");
                        }
                        if (!StringElementParser.isString(parameter) && parameter.split(",", -1).length > 1) {
                            throw new DslParserException(
                                    "endsWithメソッドのパラメーターひとつしか設定できません。「" + DslStringUtils.getOrignalYaml(str) + "」");
                        }
                        ElementParserFactory inf = new ElementParserFactory(parameter, dslModel, dslConfig, null);
                        inf.execute();
                        if (inf.getInference() == null) {
                            this.inference = null;
                            return;
                        }
                        inference = new EndsWithReference((Inference) inference, inf.getInference());
                        returnType = Boolean.class;
                    } else {
                        // A segment that is not a known function but still carries brackets, such
                        // as foo(x), is rejected as an unsupported function.
                        if (isFunctionFormat(strs[i])) {
                            throw new DslParserException("サポートされていない関数。「" + DslStringUtils.getOrignalYaml(strs[i]) + "」");
                        }
                        // Clearing the type lets the subclass derive it from the member
                        // definition; a later function segment may set it again.
                        returnType = null;
                        // The index is cut off the member name, so items[0] reads member items and
                        // then index 0.
                        String memberStr = strs[i].split("\\[")[0];
                        inference = new MemberReference((Inference) inference, memberStr);
                        if (getListIndexFromStr(strs[i]) != -1) {
                            inference = new ListIndexReference((Inference) inference, getListIndexFromStr(strs[i]));
                            // An indexed member is added with its index, so "items[0]" gives the
                            // path "items[0]".
                            if (listfields == null) {
                                listfields = strs[i];
                            } else {
                                listfields = listfields + "." + strs[i];
                            }
                        } else {
                            if (listfields == null) {
                                listfields = strs[i];
                            } else {
                                listfields = listfields + "." + strs[i];
                            }
                        }
                    }
                }
            }
            this.inference = (Inference) inference;
        }
        
        // Example: order.items.count() gives fieldStr items.count(); an input whose first dot is
        // at position 0, or that has none, leaves fieldStr unset.
        if (str.indexOf(".") > 0) {
            fieldStr = str.substring(str.indexOf(".") + 1);
            if (!checkMember(fieldStr)) {
                throw new DslParserException(
                        "プロパティ参照不正。プロパティをチェックしてください。「" + factDslName + "」 プロパティ：「" + fieldStr + "」");
            }
        }
        
        // フィールド文字列から関数呼び出し部分を取り除く
        if (fieldStr != null) {
            for (Pattern pattern : MEMBER_FUNCTION_PATTERN) {
                // Example: items.filter(price>100) becomes items.
                fieldStr = pattern.matcher(fieldStr).replaceAll("");
            }
        }
        
        // 戻り値種別獲得
        createReturnType();
    }
    
    /**
     * totalFieldNameを取得します。
     *
     * @param factDslName DSL名
     * @param listfields  リスト情報
     *
     * @return totalFieldName
     */
    protected String getFactFieldContactName(String factDslName, String listfields) {
        // Null or empty listfields gives just the fact name; otherwise the result is
        // fact.listfields, e.g. order and items give order.items.
        if (StringUtils.isEmpty(listfields)) {
            return factDslName;
        }
        return factDslName + "." + listfields;
    }
    
    /**
     * filterを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isFilterFunction(String str) {
        // Like the other is...Function checks, this matches the name followed by ( anywhere in the
        // segment, not only at its start.
        return str.indexOf("filter(") != -1;
    }
    
    /**
     * countを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isCountFunction(String str) {
        return str.indexOf("count(") != -1;
    }
    
    /**
     * sumを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isSumFunction(String str) {
        return str.indexOf("sum(") != -1;
    }
    
    /**
     * avgを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isAvgFunction(String str) {
        return str.indexOf("avg(") != -1;
    }
    
    /**
     * sortを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isSortFunction(String str) {
        return str.indexOf("sort(") != -1;
    }
    
    /**
     * joinを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isJoinFunction(String str) {
        return str.indexOf("join(") != -1;
    }
    
    /**
     * splitを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isSplitFunction(String str) {
        return str.indexOf("split(") != -1;
    }
    
    /**
     * appendを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isAppendFunction(String str) {
        return str.indexOf("append(") != -1;
    }
    
    /**
     * formatを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isFormatFunction(String str) {
        return str.indexOf("format(") != -1;
    }
    
    /**
     * containsFunctionを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isContainsFunction(String str) {
        return str.indexOf("contains(") != -1;
    }
    
    /**
     * startsWithFunctionを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isStartsWithFunction(String str) {
        return str.indexOf("startsWith(") != -1;
    }
    
    /**
     * endsWithFunctionを判断します。
     *
     * @param str
     *
     * @return boolean
     */
    protected boolean isEndsWithFunction(String str) {
        return str.indexOf("endsWith(") != -1;
    }
    
    /**
     * リストのインデェックスを獲得します。
     *
     * @param str
     *
     * @return int
     */
    protected int getListIndexFromStr(String str) {
        // When LIST_INDEX finds a match, the text between the first [ and the first ] is read as
        // the index, so items[2] gives 2; otherwise -1 means no index.
        if (ElementParserFactory.LIST_INDEX.matcher(str).find()) {
            return Integer.valueOf(str.substring(str.indexOf("[") + 1, str.indexOf("]")));
        }
        return -1;
    }
    
    /**
     * Roots the chain for the fact; returning null stops parsing with no inference.
     */
    protected abstract Inference getFactInference(String dslName);
    
    /**
     * Implementations see the stripped fieldStr and the returnType left by the chain;
     * EventMemberParser fills returnType only when it is still null.
     */
    protected abstract void createReturnType();
    
    public Inference getInference() {
        return inference;
    }
    
    public String getEnumName() {
        return enumName;
    }
    
    public Class<?> getReturnType() {
        return returnType;
    }
    
    /**
     * Qualifies the bare field names of a filter condition with the list path and builds the full
     * condition. It then replaces each expression's left side with a ListObjectReference to that
     * list and field.
     */
    protected Condition getListFullConditonStr(String conditon, String factDslName, String listfields,
            DslModel dslModel) {
        
        ListFilterConditonBuilder cb = new ListFilterConditonBuilder(dslConfig, dslModel).with(conditon);
        cb.build();
        ArrayList<String> fList = Lists.newArrayList();
        for (Object obj : cb.getFilterExpressionList()) {
            // Each filter expression's left side is taken as a ConstantReference holding a field
            // name; any other left operand fails this cast.
            Expression expression = (Expression) obj;
            ConstantReference cleft = (ConstantReference) expression.getLeft();
            String field = cleft.getObj().toString();
            // Only whole, not yet qualified occurrences of the field are replaced.
            conditon = Pattern.compile("(?U)(?<![\\w.])" + Pattern.quote(field) + "(?!\\w)").matcher(conditon)
                    .replaceAll(Matcher.quoteReplacement(getFactFieldContactName(
                            DslParserUtils.getWithoutNamespaceName(factDslName), listfields) + "." + field));
            fList.add(field);
        }
        ConditonBuilder cbn = new ConditonBuilder(dslConfig, dslModel).with(conditon);
        Condition cn = (Condition) cbn.build();
        // An unresolved reference in the rewritten condition yields null, which makes the caller
        // stop parsing.
        if (cbn.getUnknown() != null) {
            return null;
        }
        // Expressions are paired with fields by position, so both builders must list the same
        // expressions in the same order; the nth expression gets the nth field recorded above.
        for (int i = 0; i < cbn.getExperssionList().size(); i++) {
            Expression expression = (Expression) cbn.getExperssionList().get(i);
            expression.setLeft(new ListObjectReference(getFactFieldContactName(factDslName, listfields), fList.get(i)));
        }
        return cn;
    }
    
    /**
     * Validation hooks: this base accepts every member and the three checks below do nothing;
     * subclasses override them, and the void checks can only reject by throwing.
     */
    protected boolean checkMember(String fieldStr) {
        return true;
    }
    
    protected void checkSumArgs(Set<String> keys, Inference ret) {
        
    }
    
    protected void checkString(String funtionName, Inference ret) {
        
    }
    
    protected void checkListType(String funtionName, Inference ret) {
        
    }
    
    /**
     * True when DslParserUtils.isWithBrackets reports brackets in the text; used to reject unknown
     * calls.
     */
    public static boolean isFunctionFormat(String str) {
        return DslParserUtils.isWithBrackets(str);
    }
    
}
