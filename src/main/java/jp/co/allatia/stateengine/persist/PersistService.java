/*
 * Static entry points the engine uses to reach storage. The three save methods wrap error data in
 * a map and write it through the error stores from Allatia.serviceLoader, each in its own begin,
 * put, end sequence. The persister methods go through the context's Persistence and optionally
 * time the I/O. getPersisterData also records what it reads in the context's persist agenda, so a
 * later read of the same pk in that context returns the held value instead of reading the store
 * again.
 */
package jp.co.allatia.stateengine.persist;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.context.AgendaHandler;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.PersistHolder;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.util.LogUtils;

import org.apache.commons.lang.ObjectUtils;

public class PersistService {

    private PersistService() {
    }

    public static void saveEventData(CallContext<Object> context, String eventListJasonStr, Map<String,String> errorMap) {

        // The event JSON goes to the illegal-event store with dataType fixed to event; the null pk
        // and lifetime are accepted because that store generates its own id.
        ErrorDataPersistence obj = Allatia.serviceLoader.getIllegalEventPersistence();
        Map<String, Object> map = Maps.newHashMap();
        map.put("value", eventListJasonStr);
        map.put("dataType", "event");
        obj.beginTransaction();
        obj.put(null, null, map, errorMap);
        obj.endTransaction();
    }

    public static void saveReadData(CallContext<Object> context, String readEventNameWithNameSpace, Map<String,String> errorMap) {

        ErrorDataPersistence obj = Allatia.serviceLoader.getIllegalEventPersistence();
        Map<String, Object> map = Maps.newHashMap();
        // Stores whatever fact the context holds under that name, and uses the name itself as
        // dataType.
        map.put("value", context.getFactStore().get(readEventNameWithNameSpace));
        map.put("dataType", readEventNameWithNameSpace);
        obj.beginTransaction();
        obj.put(null, null, map, errorMap);
        obj.endTransaction();
    }

    public static void saveEffectorData(CallContext<Object> context, AgendaHandler agendaHandler,Map<String,String> errorMap) {

        // Records the agenda handler's field values as args and its id as effectorName.
        ErrorDataPersistence pobj = Allatia.serviceLoader.getEfftctorPersistence();
        Map<String, Object> map = Maps.newHashMap();
        map.put("args", agendaHandler.getRealFieldValue());
        map.put("effectorName", agendaHandler.getId());
        pobj.beginTransaction();
        pobj.put(null, null, map, errorMap);
        pobj.endTransaction();
    }

    /**
     * Only delegates to put. Both Persistence implementations shown stage put in a transaction, so
     * the caller must begin and end one around this call on the same Persistence.
     */
    public static void savePersisterData(CallContext<Object> context, Object pk, Object lifetime, Map<String, Object> value) {

        Persistence pobj = context.getPersisterPersistence();
        long start = 0;

        if (AllatiaProperties.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }
        pobj.put(pk, lifetime, value);
        if (AllatiaProperties.isPerformanceLogEnabled) {
            LogUtils.log4IoOutPut(start, "kvs", "out");
        }
    }

    public static Map<String, Object> getPersisterData(CallContext<Object> context, String name, Object pk, Object lifetime) {

        Map<String, Object> ret = null;
        if (context.getPersistAgenda() != null && context.getPersistAgenda().containsKey(pk.toString())) {
            // 同じタイミングで同じ一致条件のアクセスがある場合、永続化処理の退避領域の値を返す。
            ret = context.getPersistAgenda().get(pk.toString()).getSaveValue();
        } else {
            // On a miss the agenda is created on first use, and the fetched map, which may be
            // null, is handed to PersistHolder.initPersisterAgenda under this pk.
            Persistence pobj = context.getPersisterPersistence();
            long start = 0;
            if (AllatiaProperties.isPerformanceLogEnabled) {
                start = System.nanoTime();
            }
            ret = pobj.get(pk, lifetime);
            if (AllatiaProperties.isPerformanceLogEnabled) {
                LogUtils.log4IoInput(start, "kvs", "in");
            }
            if (context.getPersistAgenda() == null) {
                context.createPersistAgenda();
            }
            PersistHolder.initPersisterAgenda(context.getPersistAgenda(), pk, ret);
        }
        // The stored map holds one entry per name, each a map with lifetime and value. An entry
        // counts only if its lifetime matches as a string: lifetime 30 matches a stored "30", and
        // a null lifetime matches only a missing or null one, since both become an empty string.
        if (ret != null) {
            Map<String, Object> pdata = (Map<String, Object>) ret.get(name);
            if (pdata != null && ObjectUtils.equals(ObjectUtils.toString(lifetime), ObjectUtils.toString(pdata.get("lifetime")))) {
                return (Map<String, Object>) pdata.get("value");
            }
        }
        return null;
    }

    /**
     * Unlike getPersisterData, this always reads the store and bypasses the persist agenda, but
     * applies the same name and lifetime match.
     */
    public static boolean headPersisterData(CallContext<Object> context, String name, Object pk, Object lifetime) {
        Persistence pobj = context.getPersisterPersistence();
        long start = 0;
        if (AllatiaProperties.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }
        Map<String, Object> ret = pobj.get(pk, lifetime);
        if (ret != null) {
            Map<String, Object> pdata = (Map<String, Object>) ret.get(name);
            if (pdata != null && ObjectUtils.equals(ObjectUtils.toString(lifetime), ObjectUtils.toString(pdata.get("lifetime")))) {
                return true;
            }
        }
        if (AllatiaProperties.isPerformanceLogEnabled) {
            LogUtils.log4IoInput(start, "kvs", "in");
        }
        return false;
    }
}
