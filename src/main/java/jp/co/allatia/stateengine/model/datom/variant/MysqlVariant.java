/*
 * Evaluates a variant by running a MySQL query chosen from an ordered list of conditional SQL
 * entries. Each call first checks a per-context variant cache, then picks the first entry whose
 * condition holds, evaluates its parameters, and either reads the shared VariantCache keyed by SQL
 * and parameter values or queries through the MySQL service from the service loader. The result is
 * stored in the context cache so later evaluations in the same context reuse it. equals and
 * hashCode cover only the four query-description fields.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.cache.variant.VariantCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.model.datom.readBigQuery.SqlFieldType;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.starter.Allatia;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQLテーブルが参照可能なバリアント定義クラス
 */
public class MysqlVariant extends AbstractVariant implements Variant<CallContext<Object>> {

    private static final long serialVersionUID = -8102958580812696964L;

    private static final Logger log = LoggerFactory.getLogger(MysqlVariant.class);

    // 取得要素情報
    private Map<String, AttributeClazz> selectItem;

    // 取得要素の型情報
    private Map<String, SqlFieldType> selectItemType;

    // SQL情報リスト
    protected List<MySQLConditionDetail> sqlInfo;

    // 1取得時の実クラス情報
    protected AttributeClazz singleSelectType;

    public MysqlVariant(String name) {
        super(name);
    }

    @Override
    protected Object executeSub(CallContext<Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価します。バリアント:「" + this.getName() + "」");
        }

        Object ret = null;

        // 同一ルール実行時の再評価していない場合
        if (context.getVariantCache() == null) {
            // The per-context cache is created lazily, so the first variant evaluated in a context
            // sets it up for the later ones.
            context.createVariantCache();
        }
        ret = context.getVariantCache().get(this.name);
        // A null result is never served from this cache, so a variant whose query returned null is
        // evaluated again next time.
        if (ret != null) {
            if (log.isDebugEnabled()) {
                log.debug("    バリアント値すでに評価しました。バリアント:「" + this.getName()
                        + "」 バリアント値:「" + context.getVariantCache().get(this.getName()) + "」");
            }
            return ret;
        }

        // These stay null when no entry's condition holds, and realParaMap and paramDbFieldType
        // also stay null when the chosen entry has no parameters; the query is then made with
        // those nulls.
        Map<String, Object> realParaMap = null;
        Map<String, String> paramDbFieldType = null;
        String sql = null;
        // 条件ごとのSQL文章、実変数情報などを設定する
        for (MySQLConditionDetail detail : sqlInfo) {
            // 条件確認
            if (!detail.getConditon().execute(context)) {
                // Entries are tried in list order and only the first whose condition is true is
                // used.
                continue;
            }

            // ********************
            // 実パラメータ
            // ********************
            if (MapUtils.isNotEmpty(detail.getParamValue())) {
                // 使う変数情報を実値に変換する
                realParaMap = Maps.newLinkedHashMapWithExpectedSize(detail.getParamValue().size());
                // Values go into a LinkedHashMap so they keep the entry's parameter order, which
                // also fixes their order in the cache key below.
                for (Map.Entry<String, Inference> entry : detail.getParamValue().entrySet()) {
                    realParaMap.put(entry.getKey(), entry.getValue().execute(context));
                }
                // 使う変数の型情報
                paramDbFieldType = detail.getParamDbFieldType();
            }
            // ********************
            // SQL
            // ********************
            sql = detail.getSqlString();
            // 次の条件確認しない
            break;
        }

        if (log.isDebugEnabled()) {
            log.debug("sql:{},realParaMap:{} paramDbFieldType:{},selectItem:{}", sql, realParaMap,
                    paramDbFieldType, selectItem);
        }

        // キャッシュ有効的の場合だけキャッシュの処理する
        if (this.isCacheEnabled() && VariantCache.isCacheEnabled()) {
            // キャッシュ期限を特定する
            Object cacheLifetime = null;
            // Without a cache inference the lifetime passed on is null.
            if (getCacheInference() != null) {
                cacheLifetime = getCacheInference().execute(context);
                if (log.isDebugEnabled()) {
                    log.debug("    バリアント定義ライフタイム:「" + cacheLifetime + "」バリアント:「"
                            + this.getName() + "」");
                }
            }

            // ********************
            // キャッシュ取得
            // ********************
            // キャッシュキーには選択されたSQLとパラメータ値を含める
            List<Object> cacheKeyList = Lists.newArrayList();
            // The key starts with the chosen SQL, followed by the parameter values in order; for
            // SQL s with parameters id=42 and kind="A" the key is [s, 42, "A"].
            cacheKeyList.add(sql);
            if (realParaMap != null) {
                cacheKeyList.addAll(realParaMap.values());
            }
            Object[] cacheKeyParams = cacheKeyList.toArray(new Object[0]);
            Object value =
                    VariantCache.getValue(this.name, cacheKeyParams, cacheLifetime);
            // A null from the shared cache counts as a miss, so the database is queried and the
            // result stored back under the same key and lifetime.
            if (value != null) {
                if (log.isDebugEnabled()) {
                    log.debug("    バリアントキャッシュから取得しました。バリアント:「" + this.getName()
                            + "」 バリアント値:" + value + "」");
                }
                ret = value;
                // nullの場合は、MySQLの内容を確認しに行く
            } else {

                // MySQL取得
                MySQLService mySQLService =
                        Allatia.serviceLoader
                                .getMySQLServiceLoader().create();
                ret =
                        mySQLService.get(sql, realParaMap, paramDbFieldType, selectItem,
                                singleSelectType);

                if (log.isDebugEnabled()) {
                    log.debug("    バリアントキャッシュに登録します。バリアント:「" + this.getName() + "」 バリアント値:「"
                            + ret + "」");
                }

                // キャッシュ更新
                VariantCache.pubValue(this.name, cacheKeyParams, ret, cacheLifetime);

            }

        }
        // キャッシュ処理しない場合
        else {
            // MySQL取得
            MySQLService mySQLService =
                    Allatia.serviceLoader
                            .getMySQLServiceLoader().create();
            // The shared cache is used only when both the instance setting and the global
            // VariantCache switch are on; otherwise each evaluation not found in the context cache
            // goes straight to the database.
            ret = mySQLService.get(sql, realParaMap, paramDbFieldType, selectItem, singleSelectType);
        }

        // Stored under the variant name whether the value came from the shared cache or the
        // database.
        context.getVariantCache().put(this.getName(), ret);
        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価終了しました。バリアント:「" + this.getName() + "」 バリアント値:「"
                    + context.getVariantCache().get(this.getName()) + "」");
        }
        return ret;

    }

    public Map<String, AttributeClazz> getSelectItem() {
        return selectItem;
    }

    public Map<String, SqlFieldType> getSelectItemType() {
        return selectItemType;
    }

    public List<MySQLConditionDetail> getSqlInfo() {
        return sqlInfo;
    }

    public AttributeClazz getSingleSelectType() {
        return singleSelectType;
    }

    public void setSelectItem(Map<String, AttributeClazz> selectItem) {
        this.selectItem = selectItem;
    }

    public void setSelectItemType(Map<String, SqlFieldType> selectItemType) {
        this.selectItemType = selectItemType;
    }

    public void setSqlInfo(List<MySQLConditionDetail> sqlInfo) {
        this.sqlInfo = sqlInfo;
    }

    public void setSingleSelectType(AttributeClazz singleSelectType) {
        this.singleSelectType = singleSelectType;
    }

    @Override
    public String toString() {
        return "MysqlVariant(selectItem=" + this.getSelectItem() + ", selectItemType="
                + this.getSelectItemType() + ", sqlInfo=" + this.getSqlInfo()
                + ", singleSelectType=" + this.getSingleSelectType() + ")";
    }

    @Override
    public boolean equals(Object o) {
        // Only the four query fields are compared; the variant name and any state of the parent
        // class are not, so variants with different names but the same queries are equal.
        if (o == this) {
            return true;
        }
        if (!(o instanceof MysqlVariant)) {
            return false;
        }
        final MysqlVariant other = (MysqlVariant) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain MysqlVariant,
        // keeping equals symmetric.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$selectItem = this.getSelectItem();
        final Object other$selectItem = other.getSelectItem();
        if (this$selectItem == null ? other$selectItem != null
                : !this$selectItem.equals(other$selectItem)) {
            return false;
        }
        final Object this$selectItemType = this.getSelectItemType();
        final Object other$selectItemType = other.getSelectItemType();
        if (this$selectItemType == null ? other$selectItemType != null
                : !this$selectItemType.equals(other$selectItemType)) {
            return false;
        }
        final Object this$sqlInfo = this.getSqlInfo();
        final Object other$sqlInfo = other.getSqlInfo();
        if (this$sqlInfo == null ? other$sqlInfo != null
                : !this$sqlInfo.equals(other$sqlInfo)) {
            return false;
        }
        final Object this$singleSelectType = this.getSingleSelectType();
        final Object other$singleSelectType = other.getSingleSelectType();
        if (this$singleSelectType == null ? other$singleSelectType != null
                : !this$singleSelectType.equals(other$singleSelectType)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MysqlVariant;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with multiplier 59, using 43 for null; with all
        // four null the result is (((1*59+43)*59+43)*59+43)*59+43 = 21100921.
        final int PRIME = 59;
        int result = 1;
        final Object $selectItem = this.getSelectItem();
        result = result * PRIME + ($selectItem == null ? 43 : $selectItem.hashCode());
        final Object $selectItemType = this.getSelectItemType();
        result = result * PRIME + ($selectItemType == null ? 43 : $selectItemType.hashCode());
        final Object $sqlInfo = this.getSqlInfo();
        result = result * PRIME + ($sqlInfo == null ? 43 : $sqlInfo.hashCode());
        final Object $singleSelectType = this.getSingleSelectType();
        result =
                result * PRIME + ($singleSelectType == null ? 43 : $singleSelectType.hashCode());
        return result;
    }
}
