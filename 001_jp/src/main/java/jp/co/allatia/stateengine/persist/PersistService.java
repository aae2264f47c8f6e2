/*
 * Static helpers that write engine data through pluggable persistence services and read persister
 * data back with a per-call cache. The three error-save methods each take an ErrorDataPersistence
 * from Allatia.serviceLoader, wrap the payload in a small map, and pass it on with the caller's
 * error map and a null key and lifetime. Persister reads look in the context's persist agenda
 * first, and only go to the KVS when the key is not there; the KVS result is then put into the
 * agenda through PersistHolder.initPersisterAgenda. KVS reads and writes are timed only when
 * AllatiaProperties.isPerformanceLogEnabled is set.
 */
package jp.co.allatia.stateengine.persist;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.context.AgendaHandler;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.util.LogUtils;

import org.apache.commons.lang.ObjectUtils;

public class PersistService {

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private PersistService() {
    }

    /**
     * イベントデータの保存
     *
     * @param context エンジンコンテキスト
     * @param eventListJasonStr イベントデータ
     * @param errorMap 本データを保存する時の発生エラー情報
     */
    public static void saveEventData(CallContext<Object> context, String eventListJasonStr, Map<String, String> errorMap) {
        // The service returned here is the one the loader found for the "event" schema.
        ErrorDataPersistence obj = Allatia.serviceLoader.getIllegalEventPersistence();
        Map<String, Object> map = Maps.newHashMap();
        map.put("value", eventListJasonStr);
        // dataType is the fixed string "event" here, whereas saveReadData stores the read event
        // name itself as dataType.
        map.put("dataType", "event");
        obj.put(null, null, map, errorMap);
    }

    /**
     * Read投入データの保存
     *
     * @param context エンジンコンテキスト
     * @param readEventNameWithNameSpace 投入データのevent名
     * @param errorMap 本データを保存する時の発生エラー情報
     */
    public static void saveReadData(CallContext<Object> context, String readEventNameWithNameSpace, Map<String, String> errorMap) {
        ErrorDataPersistence obj = Allatia.serviceLoader.getIllegalEventPersistence();
        Map<String, Object> map = Maps.newHashMap();
        // The saved value is the fact the fact store holds under the event name at the time of the
        // call, not the name itself.
        map.put("value", context.getFactStore().get(readEventNameWithNameSpace));
        map.put("dataType", readEventNameWithNameSpace);
        obj.put(null, null, map, errorMap);
    }

    /**
     * Effectorのデータの保存
     *
     * @param context エンジンコンテキスト
     * @param agendaHandler 実行したEffectorのアジェンダ
     * @param errorMap ErrorMap
     */
    public static void saveEffectorData(CallContext<Object> context, AgendaHandler agendaHandler, Map<String, String> errorMap) {
        // Effectorのデータの保存
        ErrorDataPersistence pobj = Allatia.serviceLoader.getEfftctorPersistence();
        // Effectorのアジェンダ保存を呼び出す
        Map<String, Object> map = Maps.newHashMap();
        // The service returned here is the one the loader found for the "effector" schema; it
        // receives the agenda's resolved field values and its id.
        map.put("args", agendaHandler.getRealFieldValue());
        map.put("effectorName", agendaHandler.getId());
        pobj.put(null, null, map, errorMap);
    }

    /**
     * Persisterの中間データの保存
     *
     * @param context エンジンコンテキスト
     * @param pk キー
     * @param lifetime 寿命
     * @param value 保存データ
     */
    public static void savePersisterData(CallContext<Object> context, Object pk, Object lifetime, Map<String, Object> value) {
        // Persisterのデータの保存
        Persistence pobj = context.getPersisterPersistence();
        // start stays 0 unless performance logging is on, and the same flag guards the log call,
        // so the timing pair either runs as a whole or is skipped.
        long start = 0;
        if (AllatiaProperties.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }
        pobj.put(pk, lifetime, value);
        if (AllatiaProperties.isPerformanceLogEnabled) {
            LogUtils.log4IoOutPut(start, "kvs", "out");
        }
    }

    /**
     * Persisterの中間データの取得
     *
     * @param context エンジンコンテキスト
     * @param name 取得DSL名
     * @param pk キー
     * @param lifetime 寿命
     * @return value 保存データ
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getPersisterData(CallContext<Object> context, String name, Object pk, Object lifetime) {

        // The persist agenda of this call is checked first and the KVS only on a miss. A KVS
        // result is stored in the agenda, so later calls for the same pk skip the KVS. A null
        // result is stored too, as a holder with an empty map.
        Map<String, Object> ret = null;
        // persistAgendaに存在する場合、そこから取る
        if ((context.getPersistAgenda() != null) && context.getPersistAgenda().containsKey(pk)) {
            ret = context.getPersistAgenda().get(pk).getSaveValue();
        } else {
            // KVSからデータを取得する
            Persistence pobj = context.getPersisterPersistence();
            long start = 0;
            if (AllatiaProperties.isPerformanceLogEnabled) {
                start = System.nanoTime();
            }
            ret = pobj.get(pk, lifetime);
            if (AllatiaProperties.isPerformanceLogEnabled) {
                LogUtils.log4IoInput(start, "kvs", "in");
            }
            // persistAgendaがNULLの場合、新しく作る
            if (context.getPersistAgenda() == null) {
                // The agenda is created on the first KVS read if it does not exist yet; the
                // starters' finally blocks test for a non-null agenda before calling finish().
                context.createPersistAgenda();
            }
            // persistAgendaに保存
            PersistHolder.initPersisterAgenda(context.getPersistAgenda(), pk, ret);
        }

        // ret maps DSL names to entries holding "lifetime" and "value", the shape PersistHolder
        // builds. A hit needs an entry for name whose lifetime has the same string form as the
        // requested one. For example, a requested lifetime of 30 matches a stored "30".
        if (ret != null) {
            Map<String, Object> pdata = (Map<String, Object>) ret.get(name);
            if (pdata != null && ObjectUtils.equals(ObjectUtils.toString(lifetime), ObjectUtils.toString(pdata.get("lifetime")))) {
                return (Map<String, Object>) pdata.get("value");
            }
        }
        // null covers three cases: no data for pk, no entry for name, or a lifetime mismatch.
        return null;
    }

    /**
     * Persisterの中間データの存在チェック
     *
     * @param context エンジンコンテキスト
     * @param name 取得DSL名
     * @param pk キー
     * @param lifetime 寿命
     * @return true:存在 false:存在しない
     */
    @SuppressWarnings("unchecked")
    public static boolean headPersisterData(CallContext<Object> context, String name, Object pk, Object lifetime) {

        // KVSからデータを取得する
        Persistence pobj = context.getPersisterPersistence();
        long start = 0;
        if (AllatiaProperties.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }

        // Unlike getPersisterData, this goes straight to the KVS and neither reads nor fills the
        // persist agenda, so a holder staged in the agenda but not yet saved is not seen.
        Map<String, Object> ret = pobj.get(pk, lifetime);
        if (AllatiaProperties.isPerformanceLogEnabled) {
            LogUtils.log4IoInput(start, "kvs", "in");
        }
        if (ret != null) {
            Map<String, Object> pdata = (Map<String, Object>) ret.get(name);
            // This is the same name-and-lifetime test as in getPersisterData.
            if (pdata != null && ObjectUtils.equals(ObjectUtils.toString(lifetime), ObjectUtils.toString(pdata.get("lifetime")))) {
                return true;
            }
        }
        return false;
    }
}
