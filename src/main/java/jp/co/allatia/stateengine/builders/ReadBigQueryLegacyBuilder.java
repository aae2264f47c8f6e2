/*
 * Turns each readBigQueryLegacy definition in the target map into a ReadBigQueryLegacy model and
 * collects them in one ReadBigQueryComponent, keyed by definition name. For each entry it resolves
 * the event relation and parses the select items, which are keyed as name<type>. Then, for each
 * query info, it builds the condition, loads and checks the SQL file under the DSL root, and
 * parses the typed parameters. A definition whose condition or parameter cannot be resolved yet is
 * recorded in the DslConfig unknown maps instead of the result. Any other parser error stops the
 * whole build, and the message carries the entry's name.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.assist.UnknownElementCache;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.ReadBigQueryInfo;
import jp.co.allatia.stateengine.model.Definition.ReadBigQueryLegacyDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.datom.readBigQuery.ReadBigQueryConditionDetail;
import jp.co.allatia.stateengine.model.datom.readBigQuery.ReadBigQueryLegacy;
import jp.co.allatia.stateengine.model.datom.readBigQuery.SqlFieldType;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.ReadBigQueryComponent;
import jp.co.allatia.stateengine.util.DataTypeUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * readBigQueryLegacy Definitionパーサー.
 *
 */
public class ReadBigQueryLegacyBuilder extends AbstractBuilder<ReadBigQueryComponent> {

    private DslConfig dslConfig;
    private DslModel dslModel;
    private ReadBigQueryComponent ret;
    private DataTypeUtils utils;
    /**
     * The constructor sets this to the DslConfig map, and setTargetMap can replace it before
     * build, so the same builder can parse any map of definitions.
     */
    private Map<String, ReadBigQueryLegacyDef> targetMap;

    /**
     * コンストラクター
     *
     * @param dslConfig DSL設定情報
     */
    public ReadBigQueryLegacyBuilder(DslConfig dslConfig, DslModel dslModel) {
        this.dslConfig = dslConfig;
        this.dslModel = dslModel;
        this.utils = new DataTypeUtils(dslConfig);
        this.targetMap = dslConfig.getReadBigQueryLegacyDefMap();
    }

    /**
     * @param targetMap the targetMap to set
     */
    public void setTargetMap(Map<String, ReadBigQueryLegacyDef> targetMap) {
        this.targetMap = targetMap;
    }

    @Override
    protected ReadBigQueryComponent doBuild() {
        // ret is a field; entries with unresolved references are skipped and the remaining
        // entries still fill the component from this same build.
        ret = new ReadBigQueryComponent();
        entryLoop:
        for (Map.Entry<String, ReadBigQueryLegacyDef> entry : targetMap.entrySet()) {
            try {

                ReadBigQueryLegacy legacy = new ReadBigQueryLegacy();
                legacy.setName(entry.getKey());
                ReadBigQueryLegacyDef def = entry.getValue();

                // A missing or empty event relation skips all parsing and ends in the
                // undefined-watch-target exception of the else branch.
                if (StringUtils.isNotEmpty(def.getEventRealation())) {
                    MulityEventRelation eventRelation = StateEngineConfigBuilder.createMulityEventRelation(entry.getValue().getEventRealation(), dslConfig);
                    legacy.setEventRelation(eventRelation);

                    if (MapUtils.isEmpty(def.getSelectItem())){
                        throw new DslParserException("select項目未定義です。");
                    }

                    // LinkedHashMaps keep the select items in the order the definition lists them.
                    Map<String, AttributeClazz> selectItem = Maps.newLinkedHashMap();
                    Map<String, SqlFieldType> selectItemType = Maps.newLinkedHashMap();


                    for (Map.Entry<String, String> selectItemEntry : def.getSelectItem().entrySet()) {

                        AttributeClazz at = new AttributeClazz();
                        at.setDefTypeName(selectItemEntry.getValue());

                        // The key is cut at the first "<" and the first ">", so "userId<X>" gives
                        // the field name "userId" and the type "X".
                        if (!ReadBigQueryBuilder.checkFieldType(selectItemEntry.getKey())) {
                            throw new DslParserException("paramater  data type 定義不正です。");
                        }

                        String fieldNmae = selectItemEntry.getKey().substring(0, selectItemEntry.getKey().indexOf("<"));
                        String fieldType = selectItemEntry.getKey().substring(selectItemEntry.getKey().indexOf("<") + 1, selectItemEntry.getKey().indexOf(">"));
                        // Keys such as "a<X>" and "a<Y>" reduce to the same field name, so the
                        // later entry overwrites the earlier one in both maps.
                        selectItem.put(fieldNmae, at);
                        selectItemType.put(fieldNmae, new SqlFieldType(fieldType, selectItemEntry.getValue()));

                        // The type is checked again on its own, wrapped back in angle brackets. If
                        // this throws, the maps already filled are simply dropped with the failed
                        // entry.
                        if (!ReadBigQueryBuilder.checkFieldType("<" + fieldType + ">")) {
                            throw new DslParserException("Unsupported data type:" + fieldType + "　です。");
                        }
                    }

                    legacy.setSelectItem(selectItem);
                    legacy.setSelectItemType(selectItemType);

                    for (ReadBigQueryInfo info : def.getReadBigQueryInfoList()) {
                        String conditionstr = info.getCondition();

                        // The literal "else" reaches the condition builder as null, so an else
                        // branch is not parsed as an expression.
                        if ("else".equals(conditionstr)) {
                            conditionstr = null;
                        }
                        // A new ConditonBuilder is made for each info, so getUnknown reports only
                        // on the condition just built.
                        ConditonBuilder cd = new ConditonBuilder(dslConfig, dslModel);
                        Condition cond = (Condition) cd.with(conditionstr).build();

                        // An unresolved reference parks this definition in the unknown maps and
                        // moves on to the next entry.
                        if (cd.getUnknown() != null) {
                            dslConfig.getUnknownReadBigQueryLegacyMap().put(entry.getKey(), def);
                            dslConfig.getUnknownReadBigQueryLegacyMapParserDetail().put(entry.getKey(), UnknownElementCache.getThreadInstance().getUnknown());
                            continue entryLoop;
                        }

                        String sqlString = null;
                        try {
                            // The path is the DSL root, a separator, and the sql value with each
                            // "////" replaced by the platform separator. On Unix, "q////a.sql"
                            // becomes root/q/a.sql. The file is read as UTF-8.
                            sqlString = FileUtils.readFileToString(new File(this.dslConfig.getDslConfigSet().getDslRoot() + File.separator + info.getSql().replaceAll("////", File.separator)), "utf-8");
                        } catch (IOException e) {
                            throw new DslParserException("「" + info.getSql() + "」読み込み失敗しました。", e);
                        }
                        // Trimming first means leading blank lines do not fail the SELECT check.
                        // The prefix test only accepts "select" or "SELECT", so "Select" is
                        // rejected.
                        sqlString = StringUtils.trim(sqlString);
                        if (StringUtils.isEmpty(sqlString)) {
                            throw new DslParserException("sql文未定義");
                        }

                        if (!sqlString.startsWith("select") && !sqlString.startsWith("SELECT")) {
                            throw new DslParserException("sql文の先頭にSELECT文が必要です。");
                        }

                        // Both maps stay null when the info has no params, and the detail is then
                        // built with nulls.
                        Map<String, Inference> params = null;
                        Map<String, String> paramType = null;
                        if (MapUtils.isNotEmpty(info.getParams())) {
                            params = Maps.newLinkedHashMap();
                            paramType = Maps.newLinkedHashMap();
                            Inference paravalue;

                            for (Map.Entry<String, String> paramasEntry : info.getParams().entrySet()) {
                                // Each parameter value is parsed by ElementParserFactory, and a
                                // null inference marks it as unresolved.
                                ElementParserFactory paramParser = new ElementParserFactory(paramasEntry.getValue(), dslModel, dslConfig);
                                paramParser.execute();
                                paravalue = paramParser.getInference();

                                // As with an unresolved condition, the whole definition is parked,
                                // and the partly filled legacy object is dropped.
                                if (paravalue == null) {
                                    dslConfig.getUnknownReadBigQueryLegacyMap().put(entry.getKey(), def);
                                    dslConfig.getUnknownReadBigQueryLegacyMapParserDetail().put(entry.getKey(), UnknownElementCache.getThreadInstance().getUnknown());
                                    continue entryLoop;
                                }

                                if (!ReadBigQueryBuilder.checkFieldType(paramasEntry.getKey())) {
                                    throw new DslParserException("paramater  data type 定義不正です。");
                                }
                                String fieldName = paramasEntry.getKey().substring(0, paramasEntry.getKey().indexOf("<"));
                                String fieldType = paramasEntry.getKey().substring(paramasEntry.getKey().indexOf("<") + 1, paramasEntry.getKey().indexOf(">"));

                                params.put(fieldName, paravalue);
                                paramType.put(fieldName, fieldType);
                            }
                        }
                        // Details are added in the order of the info list, one per info.
                        legacy.getSqlInfo().add(new ReadBigQueryConditionDetail(cond, sqlString, params, paramType));
                    }
                    // The legacy object is only added after every info has been built.
                    ret.getReadBigQueryMap().put(entry.getKey(), legacy);

                } else {
                    throw new DslParserException("watch 対象未定義:「" + entry.getKey() + "」");
                }
            } catch (DslParserException e) {
                // A DslParserException from any step is rethrown with the entry's name appended to
                // its message.
                throw new DslParserException(e.getMessage() + "ため、「" + entry.getKey() + "」が定まりません。", e);
            } catch (Exception e) {
                // Any other exception is wrapped with a generic failure message that names the
                // entry.
                throw new DslParserException("readBigQueryLegacy解析失敗：「" + entry.getKey() + "」", e);
            }
        }
        return ret;
    }

}
