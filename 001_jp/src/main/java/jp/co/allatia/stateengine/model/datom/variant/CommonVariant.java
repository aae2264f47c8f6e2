/*
 * Evaluates a variant by running its operation, with two cache levels. A per-context map keyed by
 * variant name is checked first. When both the variant's flag and VariantCache.isCacheEnabled are
 * on, a shared VariantCache keyed by operation id, evaluated arguments and an optional lifetime is
 * consulted next. Every computed result is put into the per-context map, so later lookups of the
 * same name in that context reuse it.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import jp.co.allatia.stateengine.cache.variant.VariantCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.datom.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令定義を実行して値を求める変数の実装クラス。
 */
public class CommonVariant extends AbstractVariant implements Variant<CallContext<Object>> {

    private static final long serialVersionUID = -6338504780544748968L;

    private static final Logger log = LoggerFactory.getLogger(CommonVariant.class);

    /**
     * 命令定義
     */
    private Inference<CallContext<Object>> operation;

    /**
     * 
     * Common実装クラスのコンストラクタ。
     * 
     * @param name
     *            変数名称
     * @param operation
     *            命令定義
     */
    public CommonVariant(String name, Inference<CallContext<Object>> operation) {
        super(name);
        this.operation = operation;
    }

    /**
     * <pre>
     * キャッシュ機能があります。<br>
     * <br>
     * キャッシュ定義のライフタイムがある場合はそれを使います<br>
     * VariantCache.isCacheEnabledにより、アプリの設定値でキャッシュを使うかどうかを決めます。
     * </pre>
     */
    @Override
    protected Object executeSub(CallContext<Object> inputData) {

        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価します。バリアント:「" + this.getName() + "」");
        }

        if (inputData.getVariantCache() == null) {
            // The per-context map is created lazily by whichever variant is evaluated first in
            // this context.
            inputData.createVariantCache();
        }

        Object ret = inputData.getVariantCache().get(getName());
        // A stored null looks the same as an absent entry, so a variant whose value is null runs
        // its operation again on each call.
        if (ret != null) {

            if (log.isDebugEnabled()) {
                log.debug("    バリアント値すでに評価しました。バリアント:「" + this.getName() + "」 バリアント値:「" + inputData.getVariantCache().get(getName()) + "」");
            }

            return ret;
        }

        if (this.isCacheEnabled() && VariantCache.isCacheEnabled()) {

            Object cacheLifetime = null;
            // Without a cache Inference, cacheLifetime stays null and is passed to VariantCache as
            // null.
            if (this.getCacheInference() != null) {
                cacheLifetime = this.getCacheInference().execute(inputData);
                if (log.isDebugEnabled()) {
                    log.debug("    バリアント定義ライフタイム:「" + cacheLifetime + "」バリアント:「" + this.getName() + "」");
                }
            }

            // 処理入力値生成
            final Operation o = (Operation) this.operation;
            // This branch requires the operation to be an Operation, or the cast throws
            // ClassCastException. The evaluated arguments serve both as part of the cache key and
            // as the arguments given to execute.
            final Object[] argsValue = Operation.getOperationArgs(o.getParamTypes(), o.getArgs(), inputData);

            // キャッシュから取得
            final Object value = VariantCache.getValue(o.getId(), argsValue, cacheLifetime);
            // A null from the shared cache counts as a miss, so the operation runs and its result
            // is stored.
            if (value != null) {
                if (log.isDebugEnabled()) {
                    log.debug("    バリアントキャッシュから取得しました。バリアント:「" + this.getName() + "」 バリアント値:" + value + "」");
                }
                ret = value;
            } else {
                ret = o.execute(inputData, argsValue);

                if (log.isDebugEnabled()) {
                    log.debug("    バリアントキャッシュに登録します。バリアント:「" + this.getName() + "」 バリアント値:「" + ret + "」");
                }

                // The entry is keyed by operation id and arguments rather than by variant name,
                // and uses the same lifetime as the lookup above.
                VariantCache.pubValue(this.operation.getId(), argsValue, ret, cacheLifetime);
            }
        } else {
            // バリアント実行
            ret = this.operation.execute(inputData);
        }

        // Stored whichever path produced the value, including a shared-cache hit.
        inputData.getVariantCache().put(getName(), ret);

        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価終了しました。バリアント:「" + this.getName() + "」 バリアント値:「" + inputData.getVariantCache().get(getName()) + "」");
        }

        return ret;
    }

    @Override
    public Inference<CallContext<Object>> getOperation() {
        return operation;
    }
}
