/*
 * Holds the outcome of one engine run: a status, the action agenda, the BigQuery and MySQL
 * statement stores, and an optional performance log. Both agenda constructors end by calling
 * createLogList, which samples the current thread's performance log. The status-only constructor
 * leaves every other field null and takes no log. All getters return the stored references as they
 * are.
 */
package jp.co.allatia.stateengine.starter;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.AgendaHandler;
import jp.co.allatia.stateengine.model.datom.readBigQuery.BigQuerySqlWrapper;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLWrapper;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.performance.ThreadLocalLog;
import jp.co.allatia.stateengine.util.DeepCloneUtils;

/**
 * Allatia 実行結果の実装.
 *
 */
public class AllatiaResultImpl implements AllatiaResult {

    /** ログリスト */
    private List<Map<String, Object>> list;

    /** ステータス */
    private int status;

    /** アクションagenda実行のリスト */
    private Multimap<String, AgendaHandler> effectorAgenda;

    /** bigQuery用　SQLstore */
    private Map<String, BigQuerySqlWrapper> bigQuerySqlWrapperStore;

    /** write Mysql用　SQLstore */
    private Map<String, WriteMySQLWrapper> writeMySQLWrapperStore;

   /**
     * status用　コンストラクター
     * @param status ステータス
     */
    public AllatiaResultImpl(int status) {
        // Agenda, stores and log stay null with this constructor.
        this.status = status;
    }

    /**
     * 通常コンストラクター
     * @param effectorAgenda　アクションagenda実行のリスト
     */
    public AllatiaResultImpl(Multimap<String, AgendaHandler> effectorAgenda) {
        this.effectorAgenda = effectorAgenda;
        // The log is sampled at construction, so it captures the thread's log as it stands when
        // the result is built.
        this.createLogList();
    }

    /**
     * BigQuery/RDB＿Save 用　コンストラクター
     * @param effectorAgenda アクションagenda実行のリスト
     * @param bigQuerySqlWrapperStore BigQuery Save用　SQL文
     * @param writeMySQLWrapperStore  RDBセーブSQL文
     */
    public AllatiaResultImpl(Multimap<String, AgendaHandler> effectorAgenda,
            Map<String, BigQuerySqlWrapper> bigQuerySqlWrapperStore,
            Map<String, WriteMySQLWrapper> writeMySQLWrapperStore) {
        this.effectorAgenda = effectorAgenda;
        this.bigQuerySqlWrapperStore = bigQuerySqlWrapperStore;
        this.writeMySQLWrapperStore = writeMySQLWrapperStore;
        this.createLogList();
    }

    /**
 * 取得 ログリスト
 *
 * @return ログリスト
 */
    @Override
    public List<Map<String, Object>> getPermonceqLog() {
        // Null when performance logging is off, or when this call fell outside the sampled window.
        return list;
    }

    /**
     * ログリストの作成
     */
    private void createLogList() {
        if (AllatiaProperties.isPerformanceLogEnabled) // perforance log start with thread
        {
            // thread local call count increace;
            boolean outflg = false;
            // The counters are per thread and are raised by one on every result built with an
            // agenda. Within this class both are raised together and reset together.
            int n_count = ThreadLocalLog.getThreadInstance().getN_count() + 1;
            int m_count = ThreadLocalLog.getThreadInstance().getM_count() + 1;
            ThreadLocalLog.getThreadInstance().setN_count(n_count);
            ThreadLocalLog.getThreadInstance().setM_count(m_count);

            // A log is copied only while both counters stay within their limits N and M.
            if (n_count <= AllatiaProperties.getN() && m_count <= AllatiaProperties.getM()) {
                outflg = true;
            }
            // Once the M counter reaches M, both counters return to zero and the window starts
            // again. For example, with N=2 and M=5 and both counters starting at zero, calls 1 and
            // 2 copy the log and calls 3 to 5 do not. Call 5 resets the counters, so call 6
            // behaves like call 1.
            if (m_count >= AllatiaProperties.getM()) {
                ThreadLocalLog.getThreadInstance().setN_count(0);
                ThreadLocalLog.getThreadInstance().setM_count(0);
            }

            if (outflg) {
                // A deep copy is taken so the result does not share the thread's live log list.
                list = DeepCloneUtils.deepClone(ThreadLocalLog.getThreadInstance().getLogList());
            }
        }
    }

    /**
     * ステータスの取得
     * @return ステータス
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * アクションagenda実行のリスト
     * @return アクションagenda実行のリスト
     */
    @Override
    public Multimap<String, AgendaHandler> getEffectorAgenda() {
        return effectorAgenda;
    }

    /**
     * BigQuery用　SQLstore
     * @return BigQuery用　SQLstore
     */
    @Override
    public Map<String, BigQuerySqlWrapper> getBigQuerySqlWrapperStore() {
        return bigQuerySqlWrapperStore;
    }

    /**
     * RDBセーブSQL Wrapper
     * @return  RDBセーブSQL Wrapper
     */
    @Override
    public Map<String, WriteMySQLWrapper> getWriteMySQLWrapperStore() {
        return writeMySQLWrapperStore;
    }

}
