/*
 * Keeps a process-wide, in-memory cache of values keyed by a variant ID and an argument array,
 * each tagged with a lifetime value. pubValue stores a value only while the registration counter
 * is below maxRecords, and it creates the per-ID map on first use. getValue scans that ID's
 * entries for equal arguments and an equal lifetime. All state is static and shared, so nothing is
 * stored until setMaxRecords sets a positive limit.
 */
package jp.co.allatia.stateengine.cache.variant;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariantCache {

    private static final Logger log = LoggerFactory
            .getLogger(VariantCache.class);

    /**
     * バリアントID ごとの引数とキャッシュ値
     */
    private static ConcurrentMap<String, ConcurrentMap<Object[], VariantArgsInfo>> valueMap =
            Maps.newConcurrentMap();
    
    /**
     * 最大レコード数（0 はキャッシュ無効）
     */
    private static int maxRecords = 0;
    
    /**
     * 登録済みレコード数
     */
    private static AtomicInteger num = new AtomicInteger(0);

    /**
     * 引数とライフタイムが一致するキャッシュ値を返す。見つからなければ null
     */
    public static Object getValue(String id, Object[] arg, Object lifetime) {
        ConcurrentMap<Object[], VariantArgsInfo> argsMap = valueMap.get(id);
        if (argsMap == null) {
            return null;
        }

        // Array keys hash by identity, so this loop compares contents with Arrays.equals in a
        // linear scan. An entry whose arguments match but whose lifetime differs is skipped, and
        // the scan goes on to the next entry.
        for (Map.Entry<Object[], VariantArgsInfo> entry : argsMap.entrySet()) {
            if (Arrays.equals(arg, entry.getKey())) {
                if (log.isDebugEnabled()) {
                    log.debug("valiantキャッシュに同じ引数のデータが見つかりました。バリアント:「" + id
                            + "」");
                }
                // ObjectUtils.equals treats two null lifetimes as equal, so a null lifetime
                // matches an entry stored with a null lifetime.
                if (!ObjectUtils.equals(lifetime, entry.getValue().getLifetime())) {
                    if (log.isDebugEnabled()) {
                        log.debug("時限切りました。キャッシュライフタイム:「"
                                + entry.getValue().getLifetime()
                                + "」valiant定義ライフタイム:「" + lifetime
                                + "」バリアント:「" + id + "」");
                    }
                } else {
                    return entry.getValue().getValue();
                }
            }
        }

        return null;
    }
    
    /**
     * 最大レコード数に達していなければキャッシュに登録する
     */
    public static void pubValue(String id, Object[] arg, Object value, Object lifetime) {
        // With maxRecords 2, the first two calls see num at 0 and 1, pass, and raise it to 2; the
        // third call is stopped by the first test. With maxRecords 0, the first test already
        // rejects every call. num counts accepted calls, not distinct entries.
        if (num.get() >= maxRecords || num.getAndIncrement() > maxRecords || maxRecords == 0) {
            if (log.isDebugEnabled()) {
                log.debug("最大レコード数「" + num.get() + "」に達しました。バリアント:「" + id
                        + "」");
            }
            return;
        }

        ConcurrentMap<Object[], VariantArgsInfo> argsMap = valueMap.get(id);
        if (argsMap == null) {
            // Creates the ID's map under a lock, then rereads it so that threads registering the
            // same new ID at the same time share one map.
            pubWhenNull(id, arg, value, lifetime);
            argsMap = valueMap.get(id);
        }

        put(id, argsMap, arg, value, lifetime);
    }

    /**
     * バリアントID のマップを排他的に作成する
     */
    private static synchronized void pubWhenNull(String id, Object[] arg,
            Object value, Object lifetime) {
        // Checks again inside the lock, so a map that another thread created in the meantime is
        // kept and not replaced.
        ConcurrentMap<Object[], VariantArgsInfo> argsMap = valueMap.get(id);
        if (argsMap == null) {
            argsMap = Maps.newConcurrentMap();
            valueMap.put(id, argsMap);
        }
    }
    
    /**
     * キャッシュに登録する
     */
    private static void put(String id, ConcurrentMap<Object[], VariantArgsInfo> argsMap,
            Object[] arg, Object value, Object lifetime) {
        
        // A new array with equal contents is a different key, so it adds an entry rather than
        // replacing the old one.
        argsMap.put(arg, new VariantArgsInfo(value, lifetime));
        if (log.isDebugEnabled()) {
            log.debug("valiantキャッシュに登録しました。バリアント:「" + id
                    + "」valiant定義ライフタイム:「" + lifetime + "」引数:「"
                    + Arrays.toString(arg) + "」値:「" + value + "」");
        }
    }
    
    public static void setMaxRecords(int maxRecords) {
        VariantCache.maxRecords = maxRecords;
    }
    
    public static boolean isCacheEnabled() {
        return maxRecords > 0;
    }

    /**
     * Only empties the maps; num keeps its count, so earlier registrations still count toward
     * maxRecords.
     */
    public static void clear() {
        valueMap.clear();
    }

}
