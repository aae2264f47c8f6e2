/*
 * Keeps records in static in-memory maps as a test persistence backend. put stores each record
 * under the string form of its key list and remembers its lifetime. get and head compare the
 * caller's lifetime with that remembered one, and every instance shares the same maps.
 */
package jp.co.allatia.stateengine.test.persister;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Persister;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.persist.Persistence;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Persister("persister")
public class PersisterDao implements Persistence {

    /** ＬＯＧ. */
    private static final Logger log = LogManager.getLogger(PersisterDao.class);

    /** ストレージ. */
    public static Map<String, Object> valueMap = Maps.newHashMap();

    /** ライフタイムストレージ. */
    public static Map<String, Object> lifetimeValueMap = Maps.newHashMap();

    @Override
    @Get
    public java.util.Map<String, Object> get(final List pk, final Object lifetime) {
        log.debug("■PersisterDao get:" + pk.toString() + "pk: " + pk.toString() + "lifetime:" + lifetime);
        Map<String, Object> ret = (Map<String, Object>) valueMap.get(pk.toString());
        Object lifetimeValue = lifetimeValueMap.get("lifetime");
        // ObjectUtils.toString turns null into an empty string, so a lifetime put as "A" matches a
        // later "A", but one put as Integer 1 never matches "1".
        if(ObjectUtils.equals(ObjectUtils.toString(lifetime),lifetimeValue)){
            return valueMap;
        }
        log.debug("■PersisterDao get:" + pk.toString() + "pk: " + pk.toString() + "lifetime:" + lifetime
            + " value:" + valueMap.get(pk.toString()));
        return (Map<String, Object>) valueMap.get(pk.toString());
    }

    @Override
    @Put
    public void put(final List pk, final Object lifetime,
        final Map<String, Object> value) {
        log.debug("■PersisterDao put:" + pk.toString() + "pk: " + pk.toString() + " lifetime:" + lifetime
            + " value" + value);
        // Lists with equal elements, such as [a, b], share one entry.
        valueMap.put(pk.toString(), value);
        // Only the latest lifetime is kept, one for all keys.
        lifetimeValueMap.put("lifetime",lifetime);

    }

    @Override
    @Head
    public boolean head(List pk, Object lifetime) {
        // 直前にputされたlifetimeと一致する場合のみ存在とみなす
        log.debug("■PersisterDao head:" + pk.toString() + "pk: " + pk.toString() + "lifetime:" + lifetime);
        Map<String, Object> ret = (Map<String, Object>) valueMap.get(pk.toString());
        Object lifetimeValue = lifetimeValueMap.get("lifetime");
        // pk plays no part, so any key counts as present after a matching put.
        if(ObjectUtils.equals(ObjectUtils.toString(lifetime),lifetimeValue)){
            return true;
        }
        return false;
    }

    /**
     * Both transaction hooks do nothing, so each put takes effect at once.
     */
    @Override
    public void beginTransaction() {

    }

    @Override
    public void endTransaction() {

    }
}
