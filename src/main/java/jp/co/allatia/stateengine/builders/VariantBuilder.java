/*
 * Turns DSL variant definitions into a VariantComponent by building one variant per definition and
 * checking its type. Which kind is built depends on which fields the definition sets: a value
 * expression, a method call, a MySQL query list, a list of conditional branches, or nothing at all
 * (a reset). Each variant's inferred type goes into the thread-local InferenceTypeCache under its
 * return-type key, and doBuild reads it back for the check. A definition that cannot be resolved
 * yet is not an error: it is recorded in the config's unknown-variant maps together with the
 * parser detail from UnknownElementCache.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.assist.InferenceTypeCache;
import jp.co.allatia.stateengine.builders.element.assist.UnknownElementCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.ConditionInfo;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.GetMySQLInfo;
import jp.co.allatia.stateengine.model.Definition.VariantDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.model.datom.readBigQuery.SqlFieldType;
import jp.co.allatia.stateengine.model.datom.variant.AbstractVariant;
import jp.co.allatia.stateengine.model.datom.variant.CommonVariant;
import jp.co.allatia.stateengine.model.datom.variant.ConditionDetail;
import jp.co.allatia.stateengine.model.datom.variant.ConditionVariant;
import jp.co.allatia.stateengine.model.datom.variant.MySQLConditionDetail;
import jp.co.allatia.stateengine.model.datom.variant.MysqlVariant;
import jp.co.allatia.stateengine.model.datom.variant.ResetVariant;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.VariantComponent;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslAnnotationUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.MethodParameterUtils;
import jp.co.allatia.stateengine.util.TypeUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariantBuilder<C> extends AbstractBuilder<VariantComponent<C>> {

    private static final Logger log = LoggerFactory.getLogger(VariantBuilder.class);
    /**
     * DSL定義設定クラス
     */
    private DslConfig dslConfig;
    /**
     * DSL定義model
     */
    private DslModel dslModel;


    /**
     * Result of the current doBuild run; each call replaces it with a fresh component.
     */
    private VariantComponent<C> ret;
    /**
     * Helper built from the same config and passed to EventComponentBuilder.structLoop when struct
     * fields are expanded.
     */
    private DataTypeUtils utils;
    /**
     * Definitions to build, keyed by variant name; starts as the config's full variant map.
     */
    private Map<String, VariantDef> targetMap;

    /**
     * 構築子
     *
     * @param dslConfig DSL定義設定クラス
     * @param dslmodel  DSL定義model
     */
    public VariantBuilder(DslConfig dslConfig, DslModel dslmodel) {
        this.dslConfig = dslConfig;
        this.dslModel = dslmodel;
        this.utils = new DataTypeUtils(dslConfig);
        this.targetMap = dslConfig.getVariantMap();
    }

    /**
     * Replaces the definitions to build, so a later build covers only the given subset.
     */
    public void setTargetMap(Map<String, VariantDef> targetMap) {
        this.targetMap = targetMap;
    }

    /**
     * Component解析
     *
     * @return VariantComponent<C>
     */
    @Override
    protected VariantComponent<C> doBuild() {
        // The type lookups below depend on createVariant having first stored each variant's type
        // in the thread-local cache under the same return-type key.
        ret = new VariantComponent<C>();
        targetMap.forEach((k, v) -> {
            Variant<C> variant = this.createVariant(v);
            if (variant != null) {
                AttributeClazz az = null;
                // Common, condition and MySQL variants take the type that createVariant cached; a
                // reset variant instead gets a new AttributeClazz carrying the declared type, so
                // it always passes the check.
                if (variant instanceof CommonVariant) {
                    CommonVariant cov = (CommonVariant) variant;
                    az = InferenceTypeCache.getThreadInstance().getMap().get(cov.getReturnTypeKey());
                } else if (variant instanceof ConditionVariant) {
                    ConditionVariant cov = (ConditionVariant) variant;
                    az = InferenceTypeCache.getThreadInstance().getMap().get(cov.getReturnTypeKey());
                } else if (variant instanceof MysqlVariant) {
                    MysqlVariant cov = (MysqlVariant) variant;
                    az = InferenceTypeCache.getThreadInstance().getMap().get(cov.getReturnTypeKey());
                } else if (variant instanceof ResetVariant) {
                    // A reset variant has no value of its own; it takes the declared type.
                    az = new AttributeClazz();
                    az.setDefTypeName(v.getType());
                }
                //Operationの場合、型が未定でもいい
                if (!((variant instanceof CommonVariant) && ((CommonVariant) variant).getOperation() instanceof Operation) &&
                        !("struct".equals(v.getType())) &&
                        (az == null || !(StringUtils.equals(v.getType(), az.getDefTypeName())))) {
                    throw new DslParserException("「" + v.getName() + "」に、" + (az == null ? null : az.getDefTypeName()) + "型の値は代入できません");
                }
                // Stores the checked type again under the variant's own key so later lookups see
                // it.
                InferenceTypeCache.getThreadInstance().getMap().put(variant.getReturnTypeKey(), az);
                // When the key resolves to an import name, the variant is nested inside the
                // ResetVariant already in the model under that name instead of being added here.
                // If that name is missing from the model or is not a reset variant, the variant is
                // stored nowhere.
                String impName = DslParserUtils.getImportName(k, dslConfig);
                if (impName != null) {
                    if (dslModel.getVariantComponent().getVariantMap().containsKey(impName)) {
                        Variant vari = dslModel.getVariantComponent().getVariantMap().get(impName);
                        if (vari instanceof ResetVariant) {
                            ResetVariant resetVariant = (ResetVariant) vari;
                            resetVariant.getVariantMap().put(k, variant);
                        }
                    }
                } else {
                    ret.getVariantMap().put(k, variant);
                }
                //VariantのStructのAttributeClazzMapに値を追加
                if (MapUtils.isNotEmpty(v.getStructMap())) {
                    ret.getStructAttributeClazzMap().put(k, Maps.newHashMap());
                    Map<String, AttributeAccess> attMap = v.getStructMap();
                    for (Map.Entry<String, AttributeAccess> fieldEntry : attMap.entrySet()) {
                        ret.getStructAttributeClazzMap().get(k).put(fieldEntry.getKey(), new AttributeClazz());
                        //構造体内部のloop
                        EventComponentBuilder.structLoop(fieldEntry.getValue(),
                                ret.getStructAttributeClazzMap().get(k).get(fieldEntry.getKey()),
                                dslConfig,
                                utils,
                                null);
                    }
                }
            }else {
                // A null variant means some referenced element is not yet known; the definition
                // and the parser's unknown detail are kept so it can be retried later.
                dslConfig.getUnknownVariantMap().put(k,v);
                dslConfig.getUnknownVariantMapParserDetail().put(k, UnknownElementCache.getThreadInstance().getUnknown());
            }
        });
        return ret;
    }


    /**
     * variant作成
     *
     * @return variant
     */
    private Variant<C> createVariant(VariantDef def) {
        if (log.isTraceEnabled()) {
            log.trace("variant解析します：" + def.getName());
        }
        // Value-expression variant: the parser's inference becomes a CommonVariant, and the
        // parser's return type is cached as its type.
        if (def.getValueInfo() != null) {
            try {
                ElementParserFactory f = new ElementParserFactory(def.getValueInfo(), dslModel, dslConfig);
                f.execute();
                Inference inference = f.getInference();
                if (inference == null) {
                    return null;
                }
                AbstractVariant v = new CommonVariant(def.getName(), f.getInference());
                InferenceTypeCache.getThreadInstance().getMap().put(v.getReturnTypeKey(), f.getReturnType());
                return (Variant<C>) v;
            } catch (DslParserException e) {
                // A nested parser error keeps its own message, quoted, with the variant name
                // added. Any other exception is reported with the original YAML of the value.
                throw new DslParserException("「" + e.getMessage() + "」" + "ため、「" + def.getName() + "」が定まりません。", e);
            } catch (Exception e) {
                throw new DslParserException("variant解析失敗：「" + def.getName() + "」 " + "詳細:「" + DslStringUtils.getOrignalYaml(ObjectUtils.toString(def.getValueInfo())) + "」", e);
            }
        } else if (def.getMethodInfo() != null) {
            try {
                // The method name is the text before the first "(". If there is no parenthesis,
                // substring fails and the generic failure message is raised.
                String methodName = def.getMethodInfo().substring(0,
                        def.getMethodInfo().indexOf("("));
                // Parameter types come from the annotated method looked up by variant name and
                // method name. They guide how the argument text is parsed into one Inference per
                // argument.
                Class[] paramTypes = DslAnnotationUtils.getMethod(def.getName(), methodName).getParameterTypes();
                Map<String, String> templateInfo = getTemplateInfo(def);
                Inference[] argList = MethodParameterUtils.parserMethodParameter(templateInfo,
                        def.getMethodInfo(),
                        dslModel,
                        dslConfig,
                        paramTypes);
                if (argList == null) {
                    return null;
                }
                Inference cacheInference = null;
                boolean cacheEnabled = false;
                // Cache setting: "off" or empty leaves caching disabled with no cache inference.
                // Any other text is parsed as an expression that becomes the cache inference and
                // enables caching. The MySQL branch applies the same rule.
                if ("off".equals(def.getCacheInfo())) {
                    cacheEnabled = false;
                } else if (StringUtils.isNotEmpty(def.getCacheInfo())) {
                    ElementParserFactory f = new ElementParserFactory(def.getCacheInfo(), dslModel, dslConfig);
                    f.execute();
                    cacheInference = f.getInference();
                    if (cacheInference == null) {
                        return null;
                    }
                    cacheEnabled = true;
                }
                Operation o = new Operation(def.getName(),
                        DslAnnotationUtils.getWithAnnoClass().get(def.getName()), methodName, argList, paramTypes);
                AbstractVariant v = new CommonVariant(def.getName(), o);
                v.setCacheInference(cacheInference);
                v.setCacheEnabled(cacheEnabled);
                AttributeClazz az = new AttributeClazz();
                // A Date return takes the variant's declared type name. Any other return class is
                // mapped to a DSL type name through TypeUtils.
                if (o.getClassMethod().getReturnType().equals(Date.class)) {
                    az.setDefTypeName(def.getType());
                } else {
                    az.setDefTypeName(TypeUtils.getDslTypeNameFromClazz(o.getClassMethod().getReturnType()));
                }
                InferenceTypeCache.getThreadInstance().getMap().put(v.getReturnTypeKey(), az);
                return (Variant<C>) v;
            } catch (DslParserException e) {
                throw new DslParserException(e.getMessage() + "ため、「" + def.getName() + "」が定まりません。", e);
            } catch (Exception e) {
                throw new DslParserException("variant解析失敗：「" + def.getName() + "」 " + "詳細:「" + DslStringUtils.getOrignalYamlStr(ObjectUtils.toString(def.getMethodInfo())) + "」", e);
            }
        } else if (def.getMySQLInfoList() != null) {
            try {
                // MySQL variant: its SQL list starts empty and gets one entry for each
                // condition/query pair in the definition.
                MysqlVariant mysql = new MysqlVariant(def.getName());
                mysql.setSqlInfo(Lists.newArrayList());
                Inference cacheInference = null;
                boolean cacheEnabled = false;
                if ("off".equals(def.getCacheInfo())) {
                    cacheEnabled = false;
                } else if (StringUtils.isNotEmpty(def.getCacheInfo())) {
                    ElementParserFactory f = new ElementParserFactory(def.getCacheInfo(), dslModel, dslConfig);
                    f.execute();
                    cacheInference = f.getInference();
                    if (cacheInference == null) {
                        return null;
                    }
                    cacheEnabled = true;
                }
                mysql.setCacheInference(cacheInference);
                mysql.setCacheEnabled((cacheEnabled));
                Map<String, AttributeClazz> selectItem = Maps.newLinkedHashMap();
                Map<String, SqlFieldType> selectItemType = Maps.newLinkedHashMap();
                // With a struct map, each key names a selected column, optionally with an SQL type
                // in angle brackets. Example: "created<timestamp>" gives column "created" with SQL
                // type "timestamp". A plain "name" gives a null SQL type. Without a struct map,
                // the query yields a single value of the declared type.
                if (def.getStructMap() != null) {
                    for (Map.Entry<String, AttributeAccess> selectItemEntry : def.getStructMap().entrySet()) {
                        AttributeClazz at = new AttributeClazz();
                        at.setDefTypeName(selectItemEntry.getValue().getType());
                        String fieldName = null;
                        String fieldType = null;
                        if (selectItemEntry.getKey().indexOf("<") != -1) {
                            fieldName = selectItemEntry.getKey().substring(0, selectItemEntry.getKey().indexOf("<"));
                            fieldType = selectItemEntry.getKey().substring(selectItemEntry.getKey().indexOf("<") + 1, selectItemEntry.getKey().indexOf(">"));
                        } else {
                            fieldName = selectItemEntry.getKey();
                        }
                        selectItem.put(fieldName, at);
                        selectItemType.put(fieldName, new SqlFieldType(fieldType, selectItemEntry.getValue().getType()));
                    }
                } else {
                    AttributeClazz at = new AttributeClazz();
                    at.setDefTypeName(def.getType());
                    mysql.setSingleSelectType(at);
                }
                mysql.setSelectItem(selectItem);
                mysql.setSelectItemType(selectItemType);
                for (GetMySQLInfo info : def.getMySQLInfoList()) {
                    String conditionstr = info.getCondition();
                    // "else" becomes a null condition string, which builds the fallback branch.
                    if ("else".equals(conditionstr)) {
                        conditionstr = null;
                    }
                    ConditonBuilder cd = new ConditonBuilder<>(dslConfig, dslModel);
                    Condition cond = (Condition<C>) cd.with(conditionstr).build();
                    if (cd.getUnknown() != null) {
                        return null;
                    }
                    String sqlString = null;
                    try {
                        // The SQL file path is relative to the DSL root, and each run of four
                        // slashes is replaced by the platform separator. The file is read as
                        // UTF-8.
                        sqlString = FileUtils.readFileToString(new File(dslConfig.getDslConfigSet().getDslRoot() + File.separator + info.getSql().replaceAll("////", File.separator)), "utf-8");
                    } catch (IOException e) {
                        throw new DslParserException("「" + info.getSql() + "」読み込み失敗しました。", e);
                    }
                    sqlString = StringUtils.trim(sqlString);
                    if (StringUtils.isEmpty(sqlString)) {
                        throw new DslParserException("sql文未定義です。");
                    }
                    // Only lower-case "select" or upper-case "SELECT" is accepted at the start of
                    // the trimmed text; mixed case such as "Select" is rejected.
                    if (!(sqlString.startsWith("select") || sqlString.startsWith("SELECT"))) {
                        throw new DslParserException("sql文の先頭にSELECT文が必要です。");
                    }
                    Map<String, Inference> params = null;
                    Map<String, String> paramType = null;
                    Map<String, String> templateInfo = getTemplateInfo(def);
                    // Each parameter value is parsed with the template names in scope. Keys must
                    // have the form "name<type>", e.g. "id<bigint>" maps "id" to its inference and
                    // to "bigint". A key without "<" makes substring fail, which ends in the
                    // generic failure message.
                    if (MapUtils.isNotEmpty(info.getParams())) {
                        params = Maps.newLinkedHashMap();
                        paramType = Maps.newLinkedHashMap();
                        for (Map.Entry<String, String> paramasEntry : info.getParams().entrySet()) {
                            ElementParserFactory paramParser = new ElementParserFactory(paramasEntry.getValue(), dslModel, dslConfig);
                            paramParser.setTemplateInfo(templateInfo);
                            paramParser.execute();
                            Inference paravalue = paramParser.getInference();
                            if (paravalue == null) {
                                return null;
                            }
                            String fieldName = paramasEntry.getKey().substring(0, paramasEntry.getKey().indexOf("<"));
                            String fieldType = paramasEntry.getKey().substring(paramasEntry.getKey().indexOf("<") + 1, paramasEntry.getKey().indexOf(">"));

                            params.put(fieldName, paravalue);
                            paramType.put(fieldName, fieldType);
                        }
                    }
                    mysql.getSqlInfo().add(new MySQLConditionDetail(cond, sqlString, params, paramType));
                    // Every MySQL variant is typed by its declared type, whatever its select items
                    // are.
                    AttributeClazz az = new AttributeClazz();
                    az.setDefTypeName(def.getType());
                    InferenceTypeCache.getThreadInstance().getMap().put(mysql.getReturnTypeKey(), az);
                }
                return (Variant<C>) mysql;
            } catch (DslParserException e) {
                throw new DslParserException(e.getMessage() + "ため、「" + def.getName() + "」が定まりません。", e);
            } catch (Exception e) {
                throw new DslParserException("variant解析失敗：「" + def.getName() + "」 " + "詳細:「" + DslStringUtils.getOrignalYamlStr(ObjectUtils.toString(def.getMySQLInfoList())) + "」", e);
            }
        } else if (def.getMethodInfo() == null && def.getCondition() == null && def.getStructMap() == null && def.getValueInfo() == null && def.getMySQLInfoList() == null) {
            return (Variant<C>) new ResetVariant(def.getName());
        } else {
            if (def.getCondition() == null) {
                throw new DslParserException("variant解析失敗：「" + def.getName() + "」");
            }
            // Condition variant: each branch pairs a built condition with its parsed return value,
            // kept in definition order.
            ConditionVariant<CallContext<Object>> conditionVariant = new ConditionVariant(def.getName(), Lists.newArrayList());
            AttributeClazz az = null;
            for (ConditionInfo info : def.getCondition()) {
                try {
                    ElementParserFactory f = new ElementParserFactory(info.getReturnValue(), dslModel, dslConfig);
                    f.execute();
                    if (f.getInference() == null) {
                        return null;
                    }
                    // The type is overwritten on each branch, so the last branch's return type is
                    // the one cached. An empty branch list caches null, which doBuild rejects
                    // unless the declared type is "struct".
                    az = f.getReturnType();
                    Condition<C> con = createCondition(info.getConditonStr());
                    if (con != null) {
                        ConditionDetail c = new ConditionDetail(con, f.getInference());
                        conditionVariant.getConditionDetails().add(c);
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    throw new DslParserException("variant解析失敗：「" + def.getName() + "」 " + "詳細:「" + DslStringUtils.getOrignalYamlStr(ObjectUtils.toString(info)) + "」", e);
                }
            }
            InferenceTypeCache.getThreadInstance().getMap().put(conditionVariant.getReturnTypeKey(), az);
            return (Variant<C>) conditionVariant;
        }
    }


    /**
     * Condition作成
     *
     * @param conditionStr condition文字列
     * @return Condition
     */
    private Condition<C> createCondition(String conditionStr) {
        // Returns null instead of a condition when the builder reports an unknown element, so the
        // caller can defer the variant.
        ConditonBuilder<C> cd = new ConditonBuilder(dslConfig, dslModel);
        Condition<C> cond = (Condition<C>) cd.with(conditionStr).build();
        if (cd.getUnknown() != null) {
            return null;
        }
        return cond;
    }

    /**
     * Maps each comma-separated template name, trimmed, to the variant name. Example: "a, b" on
     * variant "v" gives {a=v, b=v}. Returns null when the definition has no template names.
     */
    private Map<String, String> getTemplateInfo(VariantDef def) {
        if (def.getTemplateNames() != null) {
            Map<String, String> ret = Maps.newHashMap();
            String[] templatePameters = def.getTemplateNames().split(",");
            for (String str : templatePameters) {
                ret.put(str.trim(), def.getName());
            }
            return ret;
        }
        return null;
    }

    /**
     * True when the trimmed text ends with one of the four bracketed type suffixes, e.g.
     * "id<bigint> " matches. Matching is case-sensitive, and a null argument throws.
     */
    public static boolean checkFieldType(String fieldType) {
        if (fieldType.trim().endsWith("<bigint>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<timestamp>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<varchar>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<boolean>")) {
            return true;
        }
        return false;
    }

}
