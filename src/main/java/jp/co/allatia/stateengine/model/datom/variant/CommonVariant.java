/*
 * Computes a variant's value from one inference and memoises it per call in the context's variant
 * cache. When caching is enabled both on the variant and globally, it also memoises in the shared
 * VariantCache, keyed by operation id and evaluated arguments. Lookup goes per-call cache, then
 * shared cache, then a fresh evaluation whose result is written back to the caches it passed.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import jp.co.allatia.stateengine.cache.variant.VariantCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.datom.Variant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonVariant extends AbstractVariant implements Variant<CallContext<Object>> {
    private static final long serialVersionUID = -6338504780544748968L;
    private static final Logger log = LogManager.getLogger(CommonVariant.class);
    private Inference<CallContext<Object>> operation;

    public CommonVariant(String name, Inference<CallContext<Object>> operation) {
        super(name);
        this.operation = operation;
    }

    @Override
    protected Object executeSub(CallContext<Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価します。バリアント:「" + getName() + "」");
        }
        // Creates the per-call cache lazily so the lookup below always has a cache to read.
        if (context.getVariantCache() == null) {
            context.createVariantCache();
        }
        Object ret = context.getVariantCache().get(getName());
        // A null result counts as not yet evaluated, so a variant that yields null is recomputed
        // on every call.
        if (ret != null) {
            if (log.isDebugEnabled()) {
                log.debug("    バリアント値すでに評価しました。バリアント:「" + getName() + "」 バリアント値:「"
                        + context.getVariantCache().get(getName()) + "」");
            }
            return ret;
        }
        // Both this variant's flag and VariantCache's global switch must be on; otherwise the
        // operation runs directly with no shared caching.
        if (isCacheEnabled() && VariantCache.isCacheEnabled()) {
            Object cacheLifetime = null;
            if (getCacheInference() != null) {
                // The optional lifetime inference is evaluated on each call. When it is absent,
                // null is passed as the lifetime.
                cacheLifetime = getCacheInference().execute(context);
                if (log.isDebugEnabled()) {
                    log.debug("    valiant定義ライフタイム:「" + cacheLifetime + "」");
                }
            }
            Operation o = (Operation) operation;
            // Arguments are evaluated once and reused both for the shared-cache key and for the
            // operation call, so both see the same values.
            Object[] argsValue = Operation.getOperationArgs(o.getParamTypes(), o.getArgs(), context);
            Object value = VariantCache.getValue(o.getId(), argsValue, cacheLifetime);
            if (value != null) {
                if (log.isDebugEnabled()) {
                    log.debug("    valiantキャッシュから取得します。バリアント:「" + getName() + "」 バリアント値:" + value + "」");
                }
                ret = value;
            } else {
                ret = o.execute(context, argsValue);
                if (log.isDebugEnabled()) {
                    log.debug("    valiantキャッシュに登録します。バリアント:「" + getName() + "」 バリアント値:「" + ret + "」");
                }
                VariantCache.pubValue(operation.getId(), argsValue, ret, cacheLifetime);
            }
        } else {
            ret = operation.execute(context);
        }
        context.getVariantCache().put(getName(), ret);
        if (log.isDebugEnabled()) {
            log.debug("    バリアント評価終了します。バリアント:「" + getName() + "」 バリアント値:「"
                    + context.getVariantCache().get(getName()) + "」");
        }
        // Returns what the per-call cache holds after the put, rather than ret directly.
        return context.getVariantCache().get(getName());
    }

    @Override
    public Inference<CallContext<Object>> getOperation() {
        return operation;
    }
}
