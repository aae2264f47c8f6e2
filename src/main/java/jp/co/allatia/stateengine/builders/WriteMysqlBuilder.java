/*
 * Builds a WriteMySQLComponent from the configured writeMySQL definitions, with one
 * WriteMySQLCloud per definition name. For each definition it resolves the event relation. Then,
 * for each condition branch, it parses the condition, loads the SQL file under the DSL root,
 * requires an INSERT statement, and parses each named parameter into an Inference along with its
 * declared column type. A definition whose condition or parameter refers to an unresolved element
 * is recorded in the config's unknown maps and left out of the result. Any other failure stops the
 * whole build with a DslParserException naming the definition.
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
import jp.co.allatia.stateengine.model.Definition.WriteMySQLDef;
import jp.co.allatia.stateengine.model.Definition.WriteMySQLInfo;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLCloud;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMysqlConditionDetail;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.WriteMySQLComponent;
import jp.co.allatia.stateengine.util.DataTypeUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class WriteMysqlBuilder extends AbstractBuilder<WriteMySQLComponent> {

    /** DSL構文定義集合 */
    private DslConfig dslConfig;

    /**
     * DSLモデル
     */
    private DslModel dslModel;
    /**
     * 返却コンポーネント
     */
    private WriteMySQLComponent ret;

    private DataTypeUtils utils;
    /** writeMySQL定義 */
    private Map<String, WriteMySQLDef> targetMap;

    /**
     * コンストラクタ
     * 
     * @param dslConfig
     *            DSL構文定義集合
     * @param dslModel
     *            DSLモデル
     */
    public WriteMysqlBuilder(DslConfig dslConfig, DslModel dslModel) {
        super();
        this.dslConfig = dslConfig;
        this.dslModel = dslModel;
        utils = new DataTypeUtils(dslConfig);
        // By default the definitions to build are the config's writeMySQL map.
        this.targetMap = dslConfig.getWriteMySQLDefMap();
    }

    /**
     * Replaces the definitions that doBuild iterates; only a call made before build affects its
     * result.
     */
    public void setTargetMap(Map<String, WriteMySQLDef> targetMap) {
        this.targetMap = targetMap;
    }

    /**
     * 返却値作成
     * 
     * @see jp.co.allatia.stateengine.builders.AbstractBuilder#doBuild()
     * @return WriteMySQLComponent WriteMySQLComponent
     */
    @Override
    protected WriteMySQLComponent doBuild() {

        // A fresh component is created on each call, so repeated builds do not carry over entries
        // from an earlier run.
        ret = new WriteMySQLComponent();
        // The label lets the inner condition and parameter loops abandon the current definition
        // outright. Any WriteMysqlConditionDetail already added to its WriteMySQLCloud is dropped,
        // because the cloud is put into the result only at the end.
        entryLoop:
        for (Map.Entry<String, WriteMySQLDef> entry : targetMap.entrySet()) {
            try {
                WriteMySQLCloud writeMysql = new WriteMySQLCloud();
                writeMysql.setName(entry.getKey());
                WriteMySQLDef def = entry.getValue();

                // イベント関係
                if (StringUtils.isNotEmpty(def.getEventRealation())) {
                    MulityEventRelation eventRelation = StateEngineConfigBuilder
                            .createMulityEventRelation(entry.getValue().getEventRealation(), dslConfig);
                    writeMysql.setEventRelation(eventRelation);

                    // 業務ロジック定義
                    // 条件別sql記述が複数

                    for (WriteMySQLInfo info : def.getMySQLInfoList()) {

                        // 条件定義
                        String conditionstr = info.getCondition();
                        // elseの場合はnull
                        if ("else".equals(conditionstr)) {
                            // An else branch has no condition text, so null is passed to the
                            // condition builder for it.
                            conditionstr = null;
                        }
                        // condition生成
                        // condition解析
                        ConditonBuilder conditionBuilder = new ConditonBuilder(dslConfig, dslModel);
                        Condition cond = (Condition) conditionBuilder.with(conditionstr).build();
                        // An unresolved element records this definition as unknown; later
                        // definitions are still built.
                        if (conditionBuilder.getUnknown() != null) {
                            // 未発見のelementがあるので処理を中断して、記録する
                            dslConfig.getUnknownWriteMySQLMap().put(entry.getKey(), def);
                            dslConfig.getUnknownWriteMySQLMapParserDetail().put(entry.getKey(),
                                    UnknownElementCache.getThreadInstance().getUnknown());
                            continue entryLoop;
                        }

                        String sqlString = null;
                        // sql読み込む
                        try {
                            // The SQL path is resolved under the DSL root and read as UTF-8. Each
                            // run of four slashes in the configured path is replaced by the
                            // platform separator. An IOException becomes a DslParserException
                            // naming the file.
                            sqlString = FileUtils.readFileToString(
                                    new File(dslConfig.getDslConfigSet().getDslRoot() + File.separator + info.getSql().replaceAll("////", File.separator)),
                                    "utf-8");
                        } catch (IOException e) {
                            throw new DslParserException("「" + info.getSql() + "」読み込み失敗しました。", e);
                        }
                        sqlString = StringUtils.trim(sqlString);
                        if (StringUtils.isEmpty(sqlString)) {
                            throw new DslParserException("sql文未定義です。");
                        }
                        // The test runs on the trimmed text and matches only these two spellings:
                        // "insert ..." and "INSERT ..." pass, while "Insert ..." or text starting
                        // with a comment is rejected.
                        if (!sqlString.startsWith("insert") && !sqlString.startsWith("INSERT")) {
                            throw new DslParserException("sql文の先頭にINSERT文が必要です。");
                        }

                        // paramater作成
                        // key = field名<型データ型>
                        // prameValue = param 定義
                        Map<String, Inference> params = null;
                        Map<String, String> paramType = null;
                        // Both maps stay null when the branch defines no parameters, and the
                        // detail is then built with null params and types. Linked maps keep the
                        // parameters in the order the definition gives them.
                        if (MapUtils.isNotEmpty(info.getParams())) {
                            // 使用されたparam 解析
                            params = Maps.newLinkedHashMap();
                            paramType = Maps.newLinkedHashMap();
                            for (Map.Entry<String, String> paramEntry : info.getParams().entrySet()) {
                                ElementParserFactory paramParser = new ElementParserFactory(paramEntry.getValue(), dslModel, dslConfig);
                                paramParser.execute();
                                Inference paramInference = paramParser.getInference();
                                // A null Inference means the parameter expression refers to an
                                // element that cannot be resolved yet. The definition is then
                                // recorded as unknown and skipped, in the same way as an
                                // unresolved condition.
                                if (paramInference == null) {
                                    // 未発見のelementがあるので処理を中断して、記録する
                                    dslConfig.getUnknownWriteMySQLMap().put(entry.getKey(), def);
                                    dslConfig.getUnknownWriteMySQLMapParserDetail().put(entry.getKey(),
                                            UnknownElementCache.getThreadInstance().getUnknown());
                                    continue entryLoop;
                                }
                                // The type check runs only after the value is parsed, so an
                                // unresolved value is recorded as unknown even if its key also has
                                // an invalid type.
                                if (!checkFieldType(paramEntry.getKey())) {
                                    throw new DslParserException("paramater  data type 定義不正です。" + paramEntry.getKey());
                                }
                                // The key has the form name<type>, and checkFieldType has
                                // confirmed it ends with a bracketed type, so both brackets exist.
                                // Example: "user_id<int>" gives field name "user_id" and type
                                // "int".
                                String FieldName = paramEntry.getKey().substring(0, paramEntry.getKey().indexOf("<"));
                                String FieldType = paramEntry.getKey().substring((paramEntry.getKey().indexOf("<") + 1), (paramEntry.getKey().indexOf(">")));

                                // パラメータと型を追加
                                params.put(FieldName, paramInference);
                                // If a field name repeats, the map keeps one entry holding the
                                // later value, at the position where the name first appeared.
                                paramType.put(FieldName, FieldType);
                            }
                            writeMysql.getSqlInfo().add(new WriteMysqlConditionDetail(cond, sqlString, params, paramType));
                        } else {
                            // パラメータなし
                            writeMysql.getSqlInfo().add(new WriteMysqlConditionDetail(cond, sqlString, null, null));
                        }

                    }

                    // Only definitions whose branches were all built reach the result.
                    ret.getWriteMysqlMap().put(entry.getKey(), writeMysql);
                } else {
                    // 未定義の場合エラー
                    throw new DslParserException("watch 対象未定義:「" + entry.getKey() + "」");
                }

            } catch (DslParserException e) {
                // Parser errors are rethrown with the definition name appended, so the message
                // reads "<reason>ため、「name」が定まりません。". This covers the errors raised above for a
                // missing file, empty or non-INSERT SQL, or a missing event relation. The loop
                // stops at the first failing definition.
                throw new DslParserException(e.getMessage() + "ため、「" + entry.getKey() + "」が定まりません。", e);
            } catch (Exception e) {
                // Any other exception is wrapped with the definition name and also ends the build.
                throw new DslParserException("effectMySQL解析失敗：「" + entry.getKey() + "」", e);
            }
        }
        return ret;
    }

    /**
     * 
     * 項目名に使用されるデータ型チェックします。
     * 
     * @param fieldType
     * @return true 正常 false 異常
     */
    public static boolean checkFieldType(String fieldType) {
        // Only the trimmed text's suffix is checked, for one of the listed column types in angle
        // brackets; the text before the bracket is not examined here.
        if (fieldType.trim().endsWith("<varchar>")) {
            return true;

        } else if (fieldType.trim().endsWith("<char>")) {
            return true;

        } else if (fieldType.trim().endsWith("<text>")) {
            return true;

        } else if (fieldType.trim().endsWith("<tinyint>")) {
            return true;

        } else if (fieldType.trim().endsWith("<samllint>") || fieldType.trim().endsWith("<smallint>")) {
            return true;

        } else if (fieldType.trim().endsWith("<mediuint>") || fieldType.trim().endsWith("<mediumint>")) {
            return true;

        } else if (fieldType.trim().endsWith("<int>")) {
            return true;

        } else if (fieldType.trim().endsWith("<bigint>")) {
            return true;

        } else if (fieldType.trim().endsWith("<float>")) {
            return true;

        } else if (fieldType.trim().endsWith("<double>")) {
            return true;

        } else if (fieldType.trim().endsWith("<date>")) {
            return true;

        } else if (fieldType.trim().endsWith("<time>")) {
            return true;

        } else if (fieldType.trim().endsWith("<datetime>")) {
            return true;

        } else if (fieldType.trim().endsWith("<timestamp>")) {
            return true;

        } else {
            // Any other suffix fails, including a different letter case such as "<INT>".
            return false;
        }
    }

}
