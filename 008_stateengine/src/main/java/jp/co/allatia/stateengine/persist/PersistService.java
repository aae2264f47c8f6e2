/*
 * Static helpers that store and read records through backends from Allatia.serviceLoader. The
 * illegal-event, illegal-read and effector savers each wrap a single put, with null keys, in
 * beginTransaction/endTransaction. savePersisterData puts under the given keys with no
 * transaction. getPersisterData checks the context's persist agenda under pk.toString() before it
 * reads the backend, and it registers a backend result in that agenda. headPersisterData always
 * goes to the backend. Timings are logged only when PerformanceLog.isPerformanceLogEnabled is set.
 */
package jp.co.allatia.stateengine.persist;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.context.AgendaHandler;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.PersistHolder;
import jp.co.allatia.stateengine.performance.PerformanceLog;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.util.JacksonUtils;
import jp.co.allatia.stateengine.util.LogUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * Persister関連サービス.
 *
 */
public class PersistService {

    /**
     * コンストラクタ.
     *
     */
    private PersistService() {
    }

    /**
     * イベント不正データ保存.
     * @param context コンテキスト
     * @param eventListJasonStr イベント情報JASON文字列
     */
    public static void saveEventData(CallContext<Object> context, String eventListJasonStr) {
        Persistence obj = Allatia.serviceLoader.getIllegalEventPersistence();
        Map<String, Object> map = Maps.newHashMap();

        map.put("data", eventListJasonStr);
        map.put("dataType", "event");
        obj.beginTransaction();
        // Partition and range keys are both null, so the map holds the whole record.
        obj.put(null, null, map);
        obj.endTransaction();

    }

    /**
     * 異常なreadデータ保存.
     * @param context コンテキスト
     * @param readEventNameWithNameSpace namespace付きのread対象名
     */
    public static void saveReadData(
        CallContext<Object> context, String readEventNameWithNameSpace) {
        Persistence obj = Allatia.serviceLoader.getIllegalEventPersistence();
        Map<String, Object> map = Maps.newHashMap();

        // The store entry under the namespaced read name is stored as a JSON string, not as the
        // object itself.
        map.put("data",
            JacksonUtils.writeValueAsString(context.getStore().get(readEventNameWithNameSpace)));
        map.put("dataType", "read");
        obj.beginTransaction();
        obj.put(null, null, map);
        obj.endTransaction();
    }

    /**
     * Effector情報保存.
     * @param context コンテキスト
     * @param agendaHandler Effectorのアジェンダハンドラ
     */
    public static void saveEffectorData(CallContext<Object> context, AgendaHandler agendaHandler) {
        Persistence pobj = Allatia.serviceLoader.getEfftctorPersistence();

        Map<String, Object> map = Maps.newHashMap();
        // Handler arguments are serialized to JSON; the handler id is recorded as the effector
        // name.
        map.put("args", JacksonUtils.writeValueAsString(agendaHandler.getArgs()));
        map.put("effectorName", agendaHandler.getId());
        pobj.beginTransaction();
        pobj.put(null, null, map);
        pobj.endTransaction();
    }

    /**
     * 永続化情報保存.
     *
     * @param context コンテキスト
     * @param pk パーティションキー
     * @param lifetime ライフタイムキー
     * @param value 格納値
     */
    public static void savePersisterData(
        CallContext<Object> context, Object pk, Object lifetime, Map<String, Object> value) {

        Persistence pobj = Allatia.serviceLoader.getPersisterPersistence();
        long start = 0;
        // start is taken only when logging is on, because it is used only by the matching log
        // call.
        if(PerformanceLog.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }

        // Unlike the three savers above, this put is not bracketed by
        // beginTransaction/endTransaction.
        pobj.put(pk, lifetime, value);

        if(PerformanceLog.isPerformanceLogEnabled) {
            LogUtils.log4IoOutPut(start, "kvs", "out");
        }

    }


    /**
     * 永続化情報取得.
     *
     * @param context コンテキスト
     * @param name 永続化名
     * @param pk パーティションキー
     * @param lifetime ライフタイムキー
     * @return 永続化情報
     */
    public static Map<String, Object> getPersisterData(
        CallContext<Object> context, String name, Object pk, Object lifetime) {

        // The agenda is keyed by the string form of pk, so a null pk throws NullPointerException
        // here.
        PersistHolder persisterHolder
            = (PersistHolder) context.getPersistAgenda().get(pk.toString());

        if (persisterHolder != null) {
            Map<String, Object> map = (Map<String, Object>) persisterHolder.getSaveValue().get(name);
            if (map != null) {
                // レコードがあり、かつライフタイムキーが一致するなら
                if (ObjectUtils.equals(
                    ObjectUtils.toString(
                        ObjectUtils.toString(map.get("lifetime"))),
                    ObjectUtils.toString(lifetime))) {
                    return (Map<String, Object>) map.get("value");
                }
            }
            // Once a holder exists for this pk, the backend is not read, even if the named record
            // is absent or its lifetime differs.
            return null;
        }
        else {
            Persistence pobj = Allatia.serviceLoader.getPersisterPersistence();

            long start = 0;
            if(PerformanceLog.isPerformanceLogEnabled) {
                start = System.nanoTime();
            }

            // This result is passed to PersistHolder.initPersisterAgenda before it is checked, so
            // the agenda is set up for this pk whether or not the record matches.
            Map<String, Object> ret = pobj.get(pk, lifetime);

            if(PerformanceLog.isPerformanceLogEnabled) {
                LogUtils.log4IoInput(start, "kvs", "in");
            }

            // TXキャッシュ
            PersistHolder.initPersisterAgenda(
                context.getPersistAgenda(), pk, ret);
            if (ret != null) {
                Map<String, Object> pdata = (Map<String, Object>) ret.get(name);
                if (pdata != null) {
                    // レコードがあり、かつライフタイムキーが一致するなら
                    if (ObjectUtils.equals(
                        ObjectUtils.toString(lifetime), 
                        ObjectUtils.toString(pdata.get("lifetime")))) {
                        // Only the record's "value" map is returned; the lifetime wrapper stays
                        // behind.
                        return (Map<String, Object>) pdata.get("value");
                    }
                }
            }
            return null;
        }
    }

    /**
     * 永続化情報が取得可能かどうかを返却する.
     *
     * @param context コンテキスト
     * @param name 永続化名
     * @param pk パーティションキー
     * @param lifetime ライフタイムキー
     * @return 永続化情報取得可能な場合はtrue
     */
    public static boolean headPersisterData(
        CallContext<Object> context, String name, Object pk, Object lifetime) {

        // This reads the backend directly, bypassing and not filling the context's persist agenda.
        Persistence pobj = Allatia.serviceLoader.getPersisterPersistence();
        long start = 0;
        if(PerformanceLog.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }

        Map<String, Object> ret = pobj.get(pk, lifetime);

        if (ret != null) {
            Map<String, Object> pdata = (Map<String, Object>) ret.get(name);
            if (pdata != null) {
                // レコードがあり、かつライフタイムキーが一致するなら
                if (ObjectUtils.equals(
                    ObjectUtils.toString(lifetime), ObjectUtils.toString(pdata.get("lifetime")))) {
                    // An early true return skips the timing log below, so only the false path is
                    // logged.
                    return true;
                }
            }
        }
        if(PerformanceLog.isPerformanceLogEnabled) {
            LogUtils.log4IoInput(start, "kvs", "in");
        }
        return false;
    }

}
