/*
 * Converts each read-BigQuery definition into a ReadBigQueryStandard registered in a
 * ReadBigQueryComponent. For each definition it resolves the watched event relation and types each
 * select column from its "name<type>" key. Each info block then becomes one entry pairing a parsed
 * Condition with SQL text read from a file under the DSL root, plus parsed and typed parameters. A
 * definition whose condition or parameters reference something still unresolved goes to the
 * config's unknown-read-BigQuery maps instead of the result. checkFieldType validates the
 * "name<type>" notation for both select items and parameters.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.assist.UnknownElementCache;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.ReadBigQueryDef;
import jp.co.allatia.stateengine.model.Definition.ReadBigQueryInfo;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.datom.readBigQuery.ReadBigQueryConditionDetail;
import jp.co.allatia.stateengine.model.datom.readBigQuery.ReadBigQueryStandard;
import jp.co.allatia.stateengine.model.datom.readBigQuery.SqlFieldType;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.ReadBigQueryComponent;
import jp.co.allatia.stateengine.util.DataTypeUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * ReadBigQueryBuilder
 *
 */
public class ReadBigQueryBuilder extends AbstractBuilder<ReadBigQueryComponent> {

    /**
     * DslConfig
     */
    private DslConfig dslConfig;

    /**
     * DslModel
     */
    private DslModel dslModel;

    /**
     * ret
     */
    private ReadBigQueryComponent ret;

    /**
     * DataTypeUtils
     */
    private DataTypeUtils utils;

    /**
     * targetMap
     */
    private Map<String, ReadBigQueryDef> targetMap;

    /**
     *
     * @param dslConfig
     *            DSL共通設定を含むクラス
     * @param dslModel
     *            DSLモデリング情報を管理するクラス
     */
    public ReadBigQueryBuilder(DslConfig dslConfig, DslModel dslModel) {
        this.dslConfig = dslConfig;
        this.dslModel = dslModel;
        this.utils = new DataTypeUtils(dslConfig);
        // By default the target is every read-BigQuery definition in the shared config;
        // setTargetMap replaces it for the next doBuild.
        this.targetMap = dslConfig.getReadBigQueryDefMap();
    }

    /**
     *
     * @param targetMap
     *            解析対象のReadBigQuery定義Map
     */
    public void setTargetMap(Map<String, ReadBigQueryDef> targetMap) {
        this.targetMap = targetMap;
    }

    /**
     * For each definition, builds a ReadBigQueryStandard with its event relation, typed select
     * items and one condition/SQL/params entry per info block. When a condition or param cannot be
     * resolved yet, the def is recorded as unknown and the next definition is built.
     */
    @Override
    protected ReadBigQueryComponent doBuild() {
        // The result is recreated on each call, so a repeated doBuild never carries entries from
        // an earlier run.
        ret = new ReadBigQueryComponent();
        entryLoop:
        for (Entry<String, ReadBigQueryDef> entry : targetMap.entrySet()) {
            try {
                ReadBigQueryStandard stand = new ReadBigQueryStandard();
                stand.setName(entry.getKey());
                ReadBigQueryDef def = entry.getValue();

                // A non-empty event relation is mandatory. If it is missing, the whole build
                // fails, and the outer catch appends the definition name to the message.
                if (StringUtils.isNotEmpty(def.getEventRealation())) {
                    MulityEventRelation eventRelation = StateEngineConfigBuilder.createMulityEventRelation(
                            entry.getValue().getEventRealation(), dslConfig);
                    stand.setEventRelation(eventRelation);
                } else {
                    throw new DslParserException("watch 対象未定義:「" + entry.getKey() + "」");
                }

                // MapUtils.isEmpty treats both a null map and an empty map as missing.
                if (MapUtils.isEmpty(def.getSelectItem())) {
                    throw new DslParserException("select項目未定義です。");
                }
                // Linked maps keep the select columns in the DSL's declaration order.
                Map<String, AttributeClazz> selectItem = Maps.newLinkedHashMap();
                Map<String, SqlFieldType> selectItemType = Maps.newLinkedHashMap();
                for (Entry<String, String> selectItemEntry : def.getSelectItem().entrySet()) {
                    //select item を解析してFileldNameとFieldTypeを取得

                    AttributeClazz at = new AttributeClazz();
                    at.setDefTypeName(selectItemEntry.getValue());

                    // Only the type suffix is validated. The name part is not checked, so a key of
                    // "<int>" passes and yields an empty field name.
                    if (!this.checkFieldType(selectItemEntry.getKey())) {
                        throw new DslParserException("paramater  data type 定義不正です。");
                    }

                    // The name and type come from the first '<' and the first '>' in the untrimmed
                    // key. For example, "userId<string>" gives name "userId" and type "string",
                    // while leading spaces stay in the name.
                    String fieldNmae = selectItemEntry.getKey().substring(0, selectItemEntry.getKey().indexOf("<"));

                    String fieldType = selectItemEntry.getKey().substring(selectItemEntry.getKey().indexOf("<") + 1,
                            selectItemEntry.getKey().indexOf(">"));

                    selectItem.put(fieldNmae, at);
                    // The DSL value is kept twice: as the AttributeClazz's declared type name and
                    // alongside the bracketed SQL type in SqlFieldType.
                    selectItemType.put(fieldNmae, new SqlFieldType(fieldType, selectItemEntry.getValue()));
                }
                stand.setSelectItem(selectItem);
                stand.setSelectItemType(selectItemType);

                for (ReadBigQueryInfo info : def.getReadBigQueryInfoList()) {

                    String conditionstr = info.getCondition();

                    // An "else" block is built with a null condition string.
                    if ("else".equals(conditionstr)) {
                        conditionstr = null;
                    }
                    //condition
                    ConditonBuilder cd = new ConditonBuilder(dslConfig, dslModel);
                    Condition cond = (Condition) cd.with(conditionstr).build();

                    // An unresolved condition shelves the whole definition, and any info blocks
                    // already added to stand are discarded with it.
                    if (cd.getUnknown() != null) {
                        dslConfig.getUnknownReadBigQueryMap().put(entry.getKey(), def);
                        dslConfig.getUnknownReadBigQueryMapParserDetail().put(entry.getKey(),
                                UnknownElementCache.getThreadInstance().getUnknown());
                        // The current definition has not been added to the readBigQuery map; the
                        // remaining entries are still built.
                        continue entryLoop;
                    }

                    String sqlString = null;
                    try {
                        // The path is the DSL root plus the info's relative path. In replaceAll,
                        // "////" is a regex matching four literal slashes, and each such run
                        // becomes the platform separator. The file is read as UTF-8.
                        sqlString = FileUtils.readFileToString(new File(dslConfig.getDslConfigSet().getDslRoot()
                                + File.separator + info.getSql().replaceAll("////", File.separator)), "utf-8");
                    } catch (IOException e) {
                        throw new DslParserException("「" + info.getSql() + "」読み込み失敗しました。", e);
                    }

                    sqlString = StringUtils.trim(sqlString);
                    if (StringUtils.isEmpty(sqlString)) {
                        throw new DslParserException("sql文未定義です。");
                    }
                    // After trimming, the text must start with exactly "select" or "SELECT"; mixed
                    // case such as "Select" is rejected.
                    if (!sqlString.startsWith("select") && !sqlString.startsWith("SELECT")) {
                        throw new DslParserException("sql文の先頭にSELECT文が必要です。");
                    }

                    //params
                    Map<String, Inference> params = null;
                    // Both maps stay null when the block has no params, and they are passed on as
                    // null to ReadBigQueryConditionDetail.
                    Map<String, String> paramType = null;
                    if (MapUtils.isNotEmpty(info.getParams())) {
                        params = Maps.newLinkedHashMap();
                        paramType = Maps.newLinkedHashMap();
                        for (Entry<String, String> paramasEntry : info.getParams().entrySet()) {
                            //paramaterの値を解析
                            ElementParserFactory paramParser = new ElementParserFactory(paramasEntry.getValue(), dslModel,
                                    dslConfig);
                            paramParser.execute();
                            Inference paravalue = paramParser.getInference();

                            // The value is parsed before the key's type is checked. An unresolved
                            // value therefore shelves the definition even when its key has an
                            // invalid type.
                            if (paravalue == null) {
                                dslConfig.getUnknownReadBigQueryMap().put(entry.getKey(), def);
                                dslConfig.getUnknownReadBigQueryMapParserDetail().put(entry.getKey(),
                                        UnknownElementCache.getThreadInstance().getUnknown());
                                continue entryLoop;
                            }

                            if (!this.checkFieldType(paramasEntry.getKey())) {
                                throw new DslParserException("paramater  data type 定義不正です。");
                            }

                            String fieldName = paramasEntry.getKey()
                                    .substring(0, paramasEntry.getKey().indexOf("<"));

                            String fieldType = paramasEntry.getKey()
                                    .substring(paramasEntry.getKey().indexOf("<") + 1, paramasEntry.getKey().indexOf(">"));

                            params.put(fieldName, paravalue);
                            // Unlike select items, parameter types are kept as the bare type
                            // string.
                            paramType.put(fieldName, fieldType);
                        }

                    }

                    stand.getSqlInfo().add(new ReadBigQueryConditionDetail(cond, sqlString, params, paramType));
                }
                // The definition is registered only after every info block has been built.
                ret.getReadBigQueryMap().put(entry.getKey(), stand);
            } catch (DslParserException e) {
                // Parser errors keep their message, gain a suffix naming the definition, and are
                // chained as the cause.
                throw new DslParserException(e.getMessage() + "ため、" + "「" + entry.getKey() + "」" + "が定まりません。", e);
            } catch (Exception e) {
                // Any other exception is wrapped with the definition name and chained as the
                // cause.
                throw new DslParserException("readBigQuery解析失敗：「" + entry.getKey() + "」", e);
            }
        }
        return ret;
    }

    // フィールドタイプ定義チェック
    /**
     *
     * @param fieldType
     *            「フィールド名<型>」形式の定義文字列
     */
    public static boolean checkFieldType(String fieldType) {

        // Returns true only when the trimmed text ends with one of nine lowercase tags: string,
        // int, float, numberic, boolean, timestamp, date, time or datetime. Matching is
        // case-sensitive, so "price<float>" passes while "price<Float>" and "price<double>" return
        // false.
        if (fieldType.trim().endsWith("<string>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<int>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<float>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<numberic>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<boolean>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<timestamp>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<date>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<time>")) {
            return true;
        }
        if (fieldType.trim().endsWith("<datetime>")) {
            return true;
        }
        return false;

    }

}
