package jp.co.allatia.stateengine.starter;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.AgendaHandler;
import jp.co.allatia.stateengine.model.datom.readBigQuery.BigQuerySqlWrapper;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLWrapper;

/**
 * Fluxengine実行結果.
 *
 */
public interface AllatiaResult {

    /**
     * パフォーマンスのログの取得
     * @return ログの集合
     */
    public List<Map<String, Object>> getPermonceqLog();

    /**
     * 実行のステータス.
     * @return ステータス
     */
    public int getStatus();

    /**
     * アクションagenda実行のリスト
     * @return アクションagenda実行のリスト
     */
    public Multimap<String, AgendaHandler> getEffectorAgenda();

    /**
     * BigQuery用　SQL ストア文の取得
     * @return SQL ストア文
     */
    public Map<String, BigQuerySqlWrapper> getBigQuerySqlWrapperStore();

    /**
     * write MySQL ストア文の取得
     * @return write MySQL ストア文
     */
    public Map<String, WriteMySQLWrapper> getWriteMySQLWrapperStore();

}
