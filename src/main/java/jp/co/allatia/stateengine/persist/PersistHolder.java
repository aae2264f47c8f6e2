/*
 * Holds one primary key's persister data: a map from DSL name to an entry holding a "lifetime"
 * string and a "value", plus a lifetime for the whole key. Holders are kept in the context's
 * persist agenda, keyed by pk. updatePersistAgenda merges a new DSL entry into an existing holder
 * and recomputes the key lifetime with getMaxLifetime. initPersisterAgenda seeds the agenda from a
 * KVS read without replacing holders already staged. execute writes pk, lifetime and saveValue
 * through PersistService.savePersisterData.
 */
package jp.co.allatia.stateengine.persist;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.util.FluxObjUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 永続化用データ
 *
 */
public class PersistHolder {

    private static final Logger log = LoggerFactory.getLogger(PersistHolder.class);

    // プライマリキー
    private Object pk;
    // 寿命
    private Object lifetime;
    // 保存用データ class Map<DslFullName, Map<String "value", Map<String,Object> value> ,String "lifetime", String lifetime >
    private Map<String, Object> saveValue = Maps.newHashMap();

    /**
     * 初期化
     *
     * @param id DSL名
     * @param pk DSL用 primary key
     * @param lifetime DSL用寿命値
     * @param value DSL用キーワードのセット
     */
    public PersistHolder(String id, Object pk, Object lifetime, Map<String, Object> value) {
        // saveValue starts with a single entry for id, whose lifetime is stored as a string, while
        // the lifetime field keeps the original object.
        this.pk = pk;
        Map<String, Object> map = Maps.newHashMap();
        map.put("lifetime", FluxObjUtils.toString(lifetime));
        map.put("value", value);
        this.saveValue.put(id, map);
        this.lifetime = lifetime;
    }

    /**
     * 初期化
     *
     * @param pk DSL用 primary key
     * @param value DSL用キーワードのセット
     */
    public void init(Object pk, Map<String, Object> value) {
        // A null value keeps the current saveValue (empty for a new holder), so a KVS miss still
        // leaves a usable empty map. A non-null map is used directly, not copied, and lifetime is
        // not changed.
        this.pk = pk;
        if (value != null) {
            saveValue = value;
        }
    }

    /**
     * KVS更新処理
     *
     * @param context context
     */
    public void execute(CallContext<Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("    persister保存します。:「" + this.pk + "」");
        }

        // The whole saveValue, covering every DSL merged into this holder, is written under one pk
        // with the holder's lifetime.
        PersistService.savePersisterData(context, this.pk, this.lifetime, this.saveValue);

        if (log.isDebugEnabled()) {
            log.debug("    persister保存終了しました。:「" + this.pk + "」");
        }

    }

    /**
     * getter
     *
     * @return the pk
     */
    public Object getPk() {
        return pk;
    }

    /**
     * getter
     *
     * @return the lifetime
     */
    public Object getLifetime() {
        return lifetime;
    }

    /**
     * getter
     *
     * @return the saveValue
     */
    public Map<String, Object> getSaveValue() {
        return saveValue;
    }

    /**
     * setter
     *
     */
    public void setLifetime(Object lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * データを最新化する
     *
     * @param persistAgenda persistAgenda
     * @param persisterDslName persisterDslName
     * @param persistHolder persistHolder
     */
    public static void updatePersistAgenda(Map<Object, PersistHolder> persistAgenda, String persisterDslName, PersistHolder persistHolder) {
        Object pk = persistHolder.getPk();
        PersistHolder agendaHolder = persistAgenda.get(pk);
        if (agendaHolder != null) {
            // PersistHolderをマージする
            agendaHolder.getSaveValue().put(persisterDslName, persistHolder.getSaveValue().get(persisterDslName));
            // ライフタイムをMAXで決める
            Object preLifetime = getMaxLifetime(agendaHolder.getSaveValue());
            // 設定
            agendaHolder.setLifetime(preLifetime);
        } else {
            // For a new pk the incoming holder is stored as is, keeping its own lifetime.
            persistAgenda.put(pk, persistHolder);
        }
    }

    /**
     * PersisterAgendaを最新化する
     *
     * @param persistAgenda persistAgenda
     * @param pk pk
     * @param value value
     */
    public static void initPersisterAgenda(Map<Object, PersistHolder> persistAgenda, Object pk, Map<String, Object> value) {
        // An existing holder wins, so data staged during this call is not replaced by a later KVS
        // read.
        if (!persistAgenda.containsKey(pk)) {
            PersistHolder holder = new PersistHolder();
            holder.init(pk, value);
            persistAgenda.put(pk, holder);
        }

    }

    /**
     * 最大のlifetimeを取る
     *
     * @param value value
     * @return 取る結果
     */
    public static Object getMaxLifetime(Map<String, Object> value) {
        // Lifetimes are compared as strings, not numbers: of "9" and "10", "9" is kept because '9'
        // > '1'. Entries that are not maps are skipped. A null or empty lifetime sets the result
        // to null and stops the loop, and an empty map also gives null.
        Object preLifetime = null;
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Object lifetime = ((Map) entry.getValue()).get("lifetime");
            String lifetimeStr = FluxObjUtils.toString(lifetime);
            if (StringUtils.isEmpty(lifetimeStr)) {
                preLifetime = null;
                break;
            } else {
                if (preLifetime == null) {
                    preLifetime = lifetime;
                } else {
                    if (lifetimeStr.compareTo(FluxObjUtils.toString(preLifetime)) > 0) {
                        preLifetime = lifetime;
                    }
                }
            }
        }
        return preLifetime;
    }

    /**
     * initPersisterAgenda uses this constructor and fills pk and saveValue through init, so
     * lifetime stays null.
     */
    public PersistHolder() {

    }

}
