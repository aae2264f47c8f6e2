/*
 * Classifies one DSL element value and turns it into an Inference plus a return type. parser()
 * tests the input against a fixed chain of element kinds, where the first match wins, and stores a
 * subclass parser as the delegate. execute() then gives the delegate the current inference, index
 * and attribute class, runs its parser(), copies the results back and records them in per-thread
 * caches. Dotted text that matches no kind is split into segments, and each segment is resolved by
 * a fresh factory with its own index, so each one builds on the inference left by the segment
 * before it. Static helpers resolve struct member types and component names.
 */
package jp.co.allatia.stateengine.builders.element;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.MemberType;
import jp.co.allatia.stateengine.builders.element.assist.InferenceTypeCache;
import jp.co.allatia.stateengine.builders.element.assist.UnknownElementCache;
import jp.co.allatia.stateengine.builders.element.keywoad.BooleanElementParser;
import jp.co.allatia.stateengine.builders.element.keywoad.KeywordElementParser;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.Definition.TypeDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ElementParserFactory {

    /**
     * 配列型
     */
    public static Pattern LIST_INDEX = Pattern.compile("(.*?)\\[[0-9]\\d*\\]");

    // 引数
    // 対象となる操作
    protected Inference inference;
    // 返す変数の型
    protected AttributeClazz returnType;
    // inputObject
    protected Object inputObject;
    // Condition_Enum 定義名
    protected String enumName;
    // Condition_State 定義名
    protected String stateName;
    // テンプレートの定義
    protected Map<String,String> templateInfo;

    /**
     * DslModel
     */
    protected DslModel dslModel;

    /**
     * DSLの定義
     */
    protected DslConfig dslConfig;

    /**
     * DataTypeUtils
     */
    protected DataTypeUtils utils;


    /**
     * Handed unchanged to every delegate and every per-segment factory; it is supplied only by the
     * caller through setAttributeClazz.
     */
    protected AttributeClazz attributeClazz;
    /**
     * 処理を委譲するパーサ
     */
    private ElementParserFactory delegate = null;

    /**
     * ドット区切りした要素のインデックス
     */
    protected Integer index;

    /**
     * constructor
     * set dslModel/dslConfig and create utils
     * @param inputObject
     * @param dslModel
     * @param dslConfig
     */
    public ElementParserFactory(Object inputObject, DslModel dslModel, DslConfig dslConfig){
        // The raw input is kept here; when an index is set, parser() later replaces it with a
        // single dot segment.
        this.inputObject = inputObject;
        this.dslModel = dslModel;
        this.dslConfig = dslConfig;
        // Built from the same dslConfig, so the Java type lookups in getStructType and getSubType
        // follow this DSL's definitions.
        this.utils =  new DataTypeUtils(dslConfig);
    }

    /**
     * Entry point. The delegate runs only parser() and never execute(), so the caching below
     * happens here exactly once for the chosen delegate.
     */
    public void execute() {
        parser();
        if(this.delegate != null) {
            // These inputs are copied before the delegate parses, so it can build on the inference
            // from earlier segments and knows which segment it handles.
            this.delegate.setInference(inference);
            this.delegate.setIndex(index);
            this.delegate.setAttributeClazz(attributeClazz);
            delegate.parser();
            // The results are copied back so callers read them from this factory; getReturnType
            // dispatches to the delegate subclass's override.
            this.inference = delegate.getInference();
            this.returnType = delegate.getReturnType();
            this.enumName = delegate.getEnumName();
            this.stateName = delegate.getStateName();
            if(this.inference != null) {
                // The resolved type is stored under the inference's return type key for later
                // lookups on this thread.
                InferenceTypeCache.getThreadInstance().getMap().put(inference.getReturnTypeKey(), returnType);
            }
            if(this.inference == null) {
                // A delegate was chosen but produced nothing, so the element's original YAML text
                // is recorded as unknown.
                UnknownElementCache.getThreadInstance().setUnknown(DslStringUtils.getOrignalYaml(ObjectUtils.toString(inputObject)));
            }
        }
    }

    /**
     * Chooses the delegate. A null index means the whole input is classified, 0 means only the
     * first dot segment is, and a positive index goes to FieldMethodParser.
     */
    protected void parser(){
        // インデックス指定時はドット区切りの該当要素を対象にする
        String originalStr = null;
        if(index != null && index >= 0) {
            String inputStr = ObjectUtils.toString(inputObject);
            originalStr = inputStr;
            // Example: for "Head.amount" with index 1, inputObject becomes "amount" while
            // originalStr keeps the full text. The index must be smaller than the number of
            // segments.
            String[] strs = DslStringUtils.splitDot(inputStr);
            inputObject = strs[index];
        }
        if(index == null || index == 0) {
            // null判定
            if(NullElementParser.isNull(inputObject)){
                delegate = new NullElementParser(inputObject, dslModel, dslConfig);
            // テンプレート型
            } else if(TemplateElementParser.isTemplateStr(inputObject, templateInfo)) {
                delegate = new TemplateElementParser(inputObject, dslModel, dslConfig);
                delegate.setTemplateInfo(templateInfo);
            // 文字型
            } else if(StringElementParser.isString(inputObject)){
                delegate = new StringElementParser(inputObject, dslModel, dslConfig);
            // 数値型
            } else if(NumberElementParser.isNumber(inputObject)){
                delegate = new NumberElementParser(inputObject, dslModel, dslConfig);
            // 日付系関数
            } else if(DateFunctionElementParser.isDateFunction(inputObject)){
                delegate = new DateFunctionElementParser(inputObject, dslModel, dslConfig);
            // 日時系関数
            } else if(DateTimeFunctionElementParser.isDateTimeFunction(inputObject)){
                delegate = new DateTimeFunctionElementParser(inputObject, dslModel, dslConfig);
            // 日時系
            } else if(DateStringElementParser.isDateFormat(inputObject)){
                delegate = new DateStringElementParser(inputObject, dslModel, dslConfig);
            // eventDate() / eventTime()
            } else if(EventFunctionElementParser.isEventFunction(inputObject)){
                delegate = new EventFunctionElementParser(inputObject, dslModel, dslConfig);
            // func
            } else if(FunctionElementParser.isFunction(inputObject)){
                delegate = new FunctionElementParser(inputObject, dslModel, dslConfig);
            // Enum
            } else if(EnumTypeElementParser.isEnumType(ObjectUtils.toString(inputObject), enumName, dslConfig)){
                delegate = new EnumTypeElementParser(inputObject, dslModel, dslConfig);
                delegate.setEnumName(enumName);
            // 計算式
            } else if(CalcExpressionElementParser.isCalcExpressionStr(inputObject)){
                delegate = new CalcExpressionElementParser(inputObject, dslModel, dslConfig);
            // Map型
            } else if(MapElementParser.isMap(inputObject)){
                delegate = new MapElementParser(inputObject, dslModel, dslConfig);
            // List型
            } else if(ListElementParser.isList(inputObject)){
                delegate = new ListElementParser(inputObject, dslModel, dslConfig);
            // Boolean型
            } else if(BooleanElementParser.isBoolean(inputObject)){
                delegate = new BooleanElementParser(inputObject, dslModel, dslConfig);
            // State
            } else if(StateNameStringElementParser.isStateNameString(inputObject,stateName, dslConfig)){
                delegate = new StateNameStringElementParser(inputObject, dslModel, dslConfig);
            // KeyWord
            } else if(KeywordElementParser.isKeyWord(inputObject)){
                delegate = new KeywordElementParser(inputObject, dslModel, dslConfig);
            // componentの直接参照
            } else if(isCompo(inputObject, dslConfig)) {
                // The list index is stripped before the name is namespaced, for example "Rows[0]"
                // to "Rows". The branches below keep the same order as isCompo.
                String factDslName = DslParserUtils.getDslNameWithSpace(getFactDslName(ObjectUtils.toString(inputObject)), dslConfig);
                // rule
                if (RuleElementParser.isRule(factDslName, dslConfig)) {
                    delegate = new RuleElementParser(inputObject, dslModel, dslConfig,factDslName);
                    // variant
                } else if (VariantElementParser.isVariant(factDslName, dslConfig)) {
                    delegate = new VariantElementParser(inputObject, dslModel, dslConfig,factDslName);
                    // event
                } else if (EventElementParser.isEvent(factDslName, dslConfig)) {
                    delegate = new EventElementParser(inputObject, dslModel, dslConfig, factDslName);
                    // Persister_Head
                } else if (PersisterElementParser.isPersister(factDslName, dslConfig)) {
                    // A persister head followed by exists(), as in Head(XXXX).exists(), becomes a
                    // boolean existence check rather than a persister read.
                    if(ExistsFunctionElementParser.isExistFunction(inputObject)) {
                        // Head(XXXX).exists()
                        delegate = new ExistsFunctionElementParser(inputObject, dslModel, dslConfig, factDslName);
                    }else {
                        // Persister処理
                        delegate = new PersisterElementParser(inputObject, dslModel, dslConfig, factDslName);
                    }
                    // State
                } else if (StateElementParser.isState(factDslName, dslConfig)) {
                    delegate = new StateElementParser(inputObject, dslModel, dslConfig, factDslName);
                    // Datom
                } else if (DatomElementParser.isDatom(factDslName, dslConfig)) {
                    delegate = new DatomElementParser(inputObject, dslModel, dslConfig, factDslName);
                    // Read
                } else if (ReadElementParser.isRead(factDslName, dslConfig)) {
                    delegate = new ReadElementParser(inputObject, dslModel, dslConfig, factDslName);
                    // read big query
                } else if (ReadBigQueryElementParser.isReadBigQuery(factDslName, dslConfig)) {
                    delegate = new ReadBigQueryElementParser(inputObject, dslModel, dslConfig, factDslName);
                }

            } else {
                // Each segment i gets a fresh factory that is executed in order, with the
                // inference carried forward. Example: for "Head.amount", the index-0 factory
                // classifies "Head" and the index-1 factory handles "amount" on top of that
                // result.
                if(isMethodReference(inputObject)) {
                    String inputStr = ObjectUtils.toString(inputObject);
                    String[] strs = DslStringUtils.splitDot(inputStr);
                    for(int i=0; i< strs.length; i++) {
                        // The new factory receives the whole string rather than the segment,
                        // because its own parser() cuts the segment out by index.
                        ElementParserFactory delegate = new ElementParserFactory(inputStr, dslModel, dslConfig);
                        delegate.setInference(inference);
                        delegate.setIndex(i);
                        delegate.setAttributeClazz(attributeClazz);
                        delegate.setTemplateInfo(templateInfo);
                        delegate.execute();
                        this.inference = delegate.getInference();;
                        this.returnType = delegate.getReturnType();;
                        this.enumName = delegate.getEnumName();;
                        this.stateName = delegate.getStateName();;
                        if(this.inference != null) {
                            InferenceTypeCache.getThreadInstance().getMap().put(inference.getReturnTypeKey(), returnType);
                        }
                        // The first segment that yields no inference ends the chain and marks the
                        // element unknown; the remaining segments are not tried.
                        if(this.inference == null) {
                            UnknownElementCache.getThreadInstance().setUnknown(inputObject);
                            return;
                        }
                    }
                    // This path sets no delegate; the results are already stored, so execute()
                    // skips its delegate block.
                    return;
                } else {
                    // The input is neither a known kind nor dotted, so the delegate stays null and
                    // the element is recorded as unknown.
                    UnknownElementCache.getThreadInstance().setUnknown(inputObject);
                }
            }

        }else {
            // Whether a delegate is created depends on the index alone; if none is created, this
            // segment leaves the inference as it was passed in.
            if(FieldMethodParser.isFieldOrMethodType(index)) {
                delegate = new FieldMethodParser(originalStr, dslModel, dslConfig);
            }
        }
    }

    /**
     * True when splitDot yields more than one segment, so "a.b" gives 2 and a plain "a" gives 1.
     */
    private boolean isMethodReference(Object inputObject) {
        String inputStr = ObjectUtils.toString(inputObject);
        String[] strs = DslStringUtils.splitDot(inputStr);
        return strs.length >1;
    }

    /**
     * コンポーネントの直接参照かどうかを判定する
     * @param inputObject
     * @param dslConfig
     * @return
     */
    public static boolean isCompo(Object inputObject, DslConfig dslConfig) {
        // True when the index-stripped, namespaced name is a rule, variant, event, persister,
        // state, datom, read or read-big-query component, tested in the same order parser() uses.
        String factDslName = DslParserUtils.getDslNameWithSpace(getFactDslName(ObjectUtils.toString(inputObject)), dslConfig);
        // rule
        if (RuleElementParser.isRule(factDslName, dslConfig)) {
            return true;
            // variant
        } else if (VariantElementParser.isVariant(factDslName, dslConfig)) {
            return true;
            // event
        } else if (EventElementParser.isEvent(factDslName, dslConfig)) {
            return true;
            // Persister_Head
        } else if (PersisterElementParser.isPersister(factDslName, dslConfig)) {
            return true;
            // State
        } else if (StateElementParser.isState(factDslName, dslConfig)) {
            return true;
            // Datom
        } else if (DatomElementParser.isDatom(factDslName, dslConfig)) {
            return true;
            // Read
        } else if (ReadElementParser.isRead(factDslName, dslConfig)) {
            return true;
            // read big query
        } else if (ReadBigQueryElementParser.isReadBigQuery(factDslName, dslConfig)) {
            return true;

        }
        return false;
    }



    /**
     * return inference
     * @return
     */
    public Inference getInference() {
        return inference;
    }

    public AttributeClazz getReturnType() {
        return returnType;
    }

    public Object getInputObject() {
        return inputObject;
    }


    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public Map<String, String> getTemplateInfo() {
        return templateInfo;
    }

    public void setTemplateInfo(Map<String, String> templateInfo) {
        this.templateInfo = templateInfo;
    }

    /**
     * 未処理のフラグを返す
     * @return
     */
    public boolean isUnknown() {
        // A chained dotted element leaves the delegate null but sets the inference, so it does not
        // count as unknown.
        return delegate == null && inference == null;
    }

    /**
     * get the children DslConfig by name
     * @param name ex:A.B.C
     * @param dslConfig
     * @return
     */
    public static DslConfig getDslConfig(String name, DslConfig dslConfig){
        return DslParserUtils.getDslConfig(name, dslConfig);
    }

    /**
     * 配列対応
     * @param str
     * @return
     */
    public static String getFactDslName(String str) {
        // find() matches anywhere, and the cut is at the first "[", so "Rows[2]" gives "Rows" and
        // "a[1].b[2]" gives "a"; text like "Rows[x]" is returned unchanged.
        if(LIST_INDEX.matcher(str).find()) {
            str =str.substring(0, str.indexOf("["));
        }
        return str;
    }

    /**
     * Walks a dotted member name, looking up the first segment in fieldMap and later segments
     * among the children, and returns the deepest match with the unmatched tail. Example: "a.b.c",
     * where a has child b and b has no children, gives ("c", b).
     */
    public static MemberType getStructMemberType(String eventName, String member,
            Map<String, AttributeClazz> fieldMap) {
        String[] strings = DslStringUtils.splitDot(member);
        int i = 0;
        List<AttributeClazz> atMap = null;
        AttributeClazz attributeClazz = null;
        String remainStr = null;
        for (String str : strings) {
            i++;
            if (atMap != null) {
                // Once nested lookup has started, a segment that matches no child leaves
                // attributeClazz at its parent. The loop then stops, so the remainder starts
                // from that unmatched segment.
                AttributeClazz matched = null;
                for (AttributeClazz az : attributeClazz.getAttributeClazz()) {
                    if (StringUtils.equals(az.getName(), str)) {
                        matched = az;
                        break;
                    }
                }
                if (matched == null) {
                    i--;
                    break;
                }
                attributeClazz = matched;
                if (attributeClazz != null) {
                    // When every segment matched, remainStr is still null here, so the result has
                    // no sub-member string.
                    if (i == strings.length) {
                        return new MemberType(remainStr, attributeClazz);
                    }
                    atMap = attributeClazz.getAttributeClazz();
                    // A matched attribute with no children ends the walk, and the rest of the
                    // segments become the sub-member string.
                    if(CollectionUtils.isEmpty(atMap)) {
                        break;
                    }
                }
            } else {
                attributeClazz = fieldMap.get(str);
                if (attributeClazz != null) {
                    if (i == strings.length) {
                        return new MemberType(remainStr, attributeClazz);
                    }
                    atMap = attributeClazz.getAttributeClazz();
                    if(CollectionUtils.isEmpty(atMap)) {
                        break;
                    }
                }
            }
        }
        // Joins the segments from position i onward with dots; when nothing remains, remainStr
        // stays null.
        for (int j = i; j < strings.length; j++) {
            if (remainStr == null) {
                remainStr = strings[j];
            } else {
                remainStr = remainStr + "." + strings[j];
            }
        }
        return new MemberType(remainStr, attributeClazz);
    }

    /**
     * Returns null when no attribute was resolved. A sub-member selects the enum's value class,
     * the class of the struct field with that exact name, or else the attribute's own class.
     */
    public static Class<?> getClazzFromMemberType(MemberType memberType) {
        Class<?> ret = null;
        AttributeClazz attributeClazz = memberType.getAttributeClazz();
        if (attributeClazz != null) {
            if (StringUtils.isNotEmpty(memberType.getSubMemberStr())) {
                if (attributeClazz.getEnumDef() != null) {
                    ret = attributeClazz.getEnumDef().getValueClass();
                } else if (attributeClazz.getTypeDef() != null) {
                    // Each entry is scanned, so if two fields share the name the last one wins; no
                    // match leaves the result null.
                    for (AttributeClazz entry : attributeClazz.getTypeDef().getAttributeClazz()) {
                        if (entry.getName().equals(memberType.getSubMemberStr())) {
                            ret =  entry.getClazz();
                        }
                    }

                } else {
                    ret = attributeClazz.getClazz();
                }
            } else if (attributeClazz.getEnumDef() != null) {
                ret = EnumDef.class;
            } else if (attributeClazz.getTypeDef() != null) {
                ret = Map.class;
            } else {
                ret = attributeClazz.getClazz();
            }
        }
        return ret;
    }


    /**
     * Resolves a dotted field path to a Java type using the typedef definitions, and returns null
     * when no segment resolves.
     */
    protected Class<?> getStructType(DslConfig dslConfig, String fileds) {
        String[] strings = fileds.split("\\.");
        Map<String, AttributeAccess> typeDef = null;
        for (String str : strings) {
            for (Map.Entry<String, TypeDef> entry : dslConfig.getTypeDefMap().entrySet()) {
                if(entry.getValue().getType()!= null && str.equals(entry.getValue().getName())) {
                    // A typedef with a declared type ends the search at once with that type's Java
                    // class.
                    return utils.getJavaType(entry.getValue().getType());
                } else if (str.equals(entry.getValue().getName())) {
                    // A typedef matched without a type captures its detail map, and the scan moves
                    // on to the next segment.
                    typeDef = entry.getValue().getDetail();
                    break;
                }
                // For later segments, each typedef entry that does not match by name triggers a
                // search of the captured detail map: a direct typed match first, then the nested
                // attributes through getSubType.
                if (typeDef != null) {
                    for (Map.Entry<String, AttributeAccess> sub : typeDef.entrySet()) {
                        if(sub.getValue().getType() != null && str.equals(sub.getValue().getName()) ) {
                            return utils.getJavaType(sub.getValue().getType());
                        }
                        Class<?> clazz = getSubType(sub.getValue(), str);
                        if(clazz != null) {
                            return clazz;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the attribute has no children.
     */
    protected Class<?> getSubType(AttributeAccess attributeAccess,String str){
        if(attributeAccess == null || attributeAccess.getAttributeAccess() == null) {
            return null;
        }
        // 先頭の要素のみを辿る
        for(Map.Entry<String, AttributeAccess> sub : attributeAccess.getAttributeAccess().entrySet()) {
            if(sub.getValue().getType() != null && str.equals(sub.getValue().getName()) ) {
                return utils.getJavaType(sub.getValue().getType());
            }
            // The first child decides the result: either its type when its name matches, or
            // whatever the recursion into it finds.
            return getSubType(sub.getValue(), str);
        }
        return null;
    }

    public void setAttributeClazz(AttributeClazz attributeClazz) {
        this.attributeClazz = attributeClazz;
    }

    /**
     * Looks up a child by name, searching the struct definition's attributes before the
     * attribute's own children; returns null for a null attribute or when no name matches.
     */
    protected AttributeClazz getAttributeClazz(AttributeClazz attributeClazz, String key){
        if(attributeClazz!=null) {
            if(attributeClazz.getTypeDef() != null) {
                for(AttributeClazz az: attributeClazz.getTypeDef().getAttributeClazz()) {
                    if(StringUtils.equals(az.getName(), key)) {
                        return az;
                    }
                }
            }
            for(AttributeClazz az: attributeClazz.getAttributeClazz()) {
                if(StringUtils.equals(az.getName(), key)) {
                    return az;
                }
            }
        }
        return null;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Set before execute to chain this element onto the inference of an earlier segment.
     */
    public void setInference(Inference inference) {
        this.inference = inference;
    }

}
