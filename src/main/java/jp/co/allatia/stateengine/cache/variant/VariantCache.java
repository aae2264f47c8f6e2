/*
 * Caches results per ID and argument array in static maps, each entry holding a value together
 * with the lifetime it was stored under. pubValue stores results while a shared counter stays
 * below maxRecords, and the first store for an ID creates that ID's inner map under a class lock.
 * getValue scans that ID's entries and returns a value only when both the arguments and the
 * lifetime match. setMaxRecords must set a positive limit before anything is stored.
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

/**
 * valiantの実行結果をIDと引数ごとにキャッシュします。
 *
 */
public class VariantCache {

    /**
     * ロガー。
     */
    private static final Logger log = LoggerFactory.getLogger(VariantCache.class);

    /**
     * valiantの実行結果を保持するマップ。
     */
    private static ConcurrentMap<String, ConcurrentMap<Object[], VariantArgsInfo>> valueMap
            = Maps.newConcurrentMap();

    /**
     * キャッシュする最大件数。
     */
    private static int maxRecords;

    /**
     * レコード件数。
     */
    private static AtomicInteger num = new AtomicInteger(0);

    /**
     * キャッシュされたデータの取り出し。
     * @param id valiantのID
     * @param arg 引数の値
     * @param lifetime valiantのライフタイム
     * @return キャッシュされた値。見つからない場合はnull
     */
    public static Object getValue(String id, Object[] arg, Object lifetime) {
        //IDに対するキャッシュを取り出す
        ConcurrentMap<Object[], VariantArgsInfo> argsMap = valueMap.get(id);
        // キャッシュが見つからなければnullを返す
        if (argsMap == null) {
            return null;
        }
        // IDに対するキャッシュ内のすべての値をループする。
        for (Map.Entry<Object[], VariantArgsInfo> entry : argsMap.entrySet()) {
            // 引数が同じかどうか判定
            if (Arrays.equals(arg, entry.getKey())) {
                // Array keys hash and compare by identity, so a get with a fresh array would miss;
                // each entry is compared element-wise instead.
                if (log.isDebugEnabled()) {
                    log.debug("valiantキャッシュに同じ引数のデータが見つかりました。");
                }
                // ライフタイムが同じかどうか判定し同じならキャッシュの値を返す
                if (ObjectUtils.equals(lifetime, entry.getValue().getLifetime())) {
                    return entry.getValue().getValue();
                }
                // A lifetime mismatch only skips this entry; the loop goes on, and null results if
                // no entry matches both arguments and lifetime.
                if (log.isDebugEnabled()) {
                    log.debug("時限切りました。"
                            + "キャッシュライフタイム:" + "「"
                            + entry.getValue().getLifetime() + "」valiant定義ライフタイム:"
                            + "「" + lifetime + "」");
                }
            }
        }
        // 同じライフタイムがなければnullを返す。
        return null;
    }

    /**
     * 実行結果の格納。
     * @param id valiantのID
     * @param arg 引数の値
     * @param value 格納される値（valiantの返り値）
     * @param lifetime valiantのライフタイム
     */
    public static void pubValue(String id, Object[] arg,
            Object value, Object lifetime) {
        // 件数が最大レコード数未満で、キャッシュが有効な場合のみ登録する
        if (num.get() < maxRecords && num.getAndIncrement() <= maxRecords && maxRecords != 0) {
            //同期が発生するのはIDに対するマップがまだない時だけ
            ConcurrentMap<Object[], VariantArgsInfo>
                    argsMap = valueMap.get(id);
            if (argsMap == null) {
                pubWhenNull(id, arg, value, lifetime);
                // Re-read after creation, since the inner map placed by pubWhenNull, possibly by
                // another thread, is the one to write into.
                argsMap = valueMap.get(id);
            }
            put(id, argsMap, arg, value, lifetime);
        } else {
            // 最大レコード数を超えたらこれ以降キャッシュを保存しない。
            if (log.isDebugEnabled()) {
                // Reached once num has reached maxRecords; with maxRecords 2, the first two calls
                // raise num to 1 and 2 and are stored, and the third finds num.get() equal to 2
                // and lands here. A limit of zero or less always lands here.
                log.debug("最大レコード数「" + num.get() + "」に達しました。");
            }
        }
    }

    /**
     * IDに対するマップがない場合に、同期して作成する。
     * @param id valiantのID
     * @param arg 引数の値
     * @param value 格納される値
     * @param lifetime valiantのライフタイム
     */
    private static synchronized void pubWhenNull(String id, Object[] arg,
            Object value, Object lifetime) {
        ConcurrentMap<Object[], VariantArgsInfo> argsMap = valueMap.get(id);
        // Checked again under the class lock so that two threads racing on a new ID create only
        // one inner map and neither replaces the other's entries.
        if (argsMap == null) {
            argsMap = Maps.newConcurrentMap();
            valueMap.put(id, argsMap);
        }
    }

    /**
     * valiantのキャッシュ用マップに値を登録する。
     * @param id valiantのID
     * @param argsMap IDに対するキャッシュ用マップ
     * @param arg 引数の値
     * @param value 格納される値
     * @param lifetime valiantのライフタイム
     */
    private static void put(String id, ConcurrentMap<Object[],
            VariantArgsInfo> argsMap,
            Object[] arg, Object value, Object lifetime) {
        // The array instance itself becomes the key, so getValue's element-wise scan is what finds
        // it again.
        argsMap.put(arg, new VariantArgsInfo(value, lifetime));
        // The guard avoids building the concatenated message, including Arrays.toString, when
        // debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("valiantキャッシュに登録しました。"
                    + "id:" + "「" + id + "」"
                    + "valiant定義ライフタイム:" + "「" + lifetime + "」"
                    + "引数:" + "「" + Arrays.toString(arg) + "」"
                    + "値:" + "「" + value + "」");
        }
    }

    /**
     * キャッシュの最大レコード数を設定する。
     * @param maxRecords 最大レコード数
     */
    public static void setMaxRecords(final int maxRecords) {
        VariantCache.maxRecords = maxRecords;
    }

    public static boolean isCacheEnabled() {
        // Any limit of zero or below, including the default 0 before setMaxRecords is called,
        // counts as disabled.
        return maxRecords > 0;
    }

    /**
     * キャッシュをクリアします。
     */
    public static void clear() {
        // Only the maps are emptied; num and maxRecords keep their current values.
        valueMap.clear();
    }
}
