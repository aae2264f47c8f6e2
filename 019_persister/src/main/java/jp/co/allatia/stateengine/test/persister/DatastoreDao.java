/*
 * Implements the Persistence contract over an in-process map keyed by the string form of pk. put
 * stores each value with its lifetime, and get returns it only when the requested lifetime, as a
 * string, sorts at or before the stored one. head always reports absence, and the transaction,
 * init and retry hooks do nothing, so no call order is required.
 */
package jp.co.allatia.stateengine.test.persister;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.persist.Persistence;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// この実装にはデータストアは使用しておらず、javaのオブジェクトをそのままdatastoreとしている。
public class DatastoreDao implements Persistence {

    private static final Logger log = LogManager
            .getLogger(DatastoreDao.class);

    /**
     * Static, so every instance reads and writes the same entries, each holding the keys
     * "lifetime" and "value".
     */
    public static Map<String, Map<String, Object>> valueMap = Maps.newHashMap();

    public DatastoreDao() {
    }

    @Override
    @Get
    public Map<String, Object> get(Object pk, Object lifetime) {
        // A null pk throws NullPointerException here, before any lookup.
        log.debug("■PersisterDao get:" + pk.toString() + "pk: " + pk.toString() + " lifetime:" + lifetime);
        Map<String, Object> ret = valueMap.get(pk.toString());
        if (ret != null) {
            Object lifetimeValue = ret.get("lifetime");

            // 要求されたlifetimeと保存済みのlifetimeを文字列として比較し、保存済みの方が新しくない場合は何も返さない。
            log.debug("■PersisterDao get:" + pk.toString() + "pk: " + pk.toString() + " lifetime:" + lifetime + " value:" + ret);
            // The comparison is by characters, not by number: with a stored "10", a request of "9"
            // returns null, because "9" sorts after "10". ObjectUtils.toString turns null into "",
            // so a null request always returns the value.
            if (ObjectUtils.toString(lifetime).compareTo(
                    ObjectUtils.toString(lifetimeValue)) <= 0) {
                return (Map) ret.get("value");
            }
        }
        return null;
    }

    @Override
    @Head
    public boolean head(Object pk, Object lifetime) {
        return false;
    }

    @Override
    @Put
    public void put(Object pk, Object lifetime,
                    Map<String, Object> value) {
        log.debug("■PersisterDao put:" + pk.toString() + "pk: " + pk.toString() + " lifetime:" + lifetime + " value" + value);
        // Keys are pk.toString(), so two pk objects with the same string form share one entry. A
        // later put replaces the earlier one, and lifetime is stored alongside the value.
        Map<String, Object> entry = Maps.newHashMap();
        entry.put("lifetime", lifetime);
        entry.put("value", value);
        valueMap.put(pk.toString(), entry);
    }

    @Override
    public void beginTransaction() {
    }

    @Override
    public void endTransaction() {
    }

    public int getRetryTimes() {
        return 0;
    }

    @Override
    public String getSchema() {
        return "persister";
    }

    @Override
    public void init() {
    }

    @Override
    public String getTableName() {
        // Returns null, since entries live only in valueMap.
        return null;
    }
}
