/*
 * Base for variants. execute records a start time when performance logging is on, delegates to
 * executeSub, and writes an I/O log entry only when getOperation returns an Operation. Here both
 * executeSub and getOperation return null, so a useful variant overrides them. The class also
 * holds the variant name, used as its id, a cache-lifetime Inference and a per-variant cache flag
 * that subclasses read.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.util.LogUtils;

/**
 * 共通Java実装クラス。ここには共通属性など持たせます
 */
public class AbstractVariant implements Variant<CallContext<Object>> {

    private static final long serialVersionUID = 3176214486153507155L;

    /**
     * 変数名称
     */
    protected String name;

    /**
     * キャッシュ定義をライフタイム
     */
    protected Inference cacheInference;

    /**
     * キャッシュを使うかどうか。但し、キャッシュ機能本体がONになっていないとそもそも不可能。
     */
    protected boolean cacheEnabled;

    /**
     * 
     * 共通Java実装クラスのコンストラクタ。
     * 
     * @param name
     *            変数名称
     */
    public AbstractVariant(String name) {
        super();
        this.name = name;
    }

    /**
     *
     * 変数名称を返します
     * 
     * @return name 変数名称
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * 変数名称をIDとして返します
     * 
     * @return name 変数名称
     */
    @Override
    public String getId() {
        return name;
    }

    /**
     * Because this returns null, the performance log in execute is skipped unless a subclass
     * supplies an Operation.
     */
    public Inference<CallContext<Object>> getOperation() {
        return null;
    }

    @Override
    public Object execute(CallContext<Object> inputData) {
        // start is only assigned, and only meaningful, when performance logging is enabled.
        long start = 0;

        if (AllatiaProperties.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }

        final Object ret = executeSub(inputData);

        // getOperation is checked after executeSub runs, so the elapsed time is logged only for
        // variants backed by an Operation.
        if (AllatiaProperties.isPerformanceLogEnabled && getOperation() instanceof Operation) {
            LogUtils.log4IoInput(start, "plugin", "variant");
        }

        return ret;
    }

    /**
     * Hook for subclasses. Returning null here means a plain AbstractVariant always evaluates to
     * null.
     */
    protected Object executeSub(CallContext<Object> inputData) {
        return null;
    }

    /**
     *
     * キャッシュ定義をライフタイムを返します
     * 
     * @return cacheInference キャッシュ定義をライフタイム
     */
    @Override
    public Inference getCacheInference() {
        return cacheInference;
    }

    /**
     * キャッシュ定義をライフタイムを設定します。
     * 
     * @param cacheInference
     *            キャッシュ定義をライフタイム
     */
    public void setCacheInference(Inference cacheInference) {
        this.cacheInference = cacheInference;
    }

    /**
     *
     * キャッシュを使うかどうかを返します
     * 
     * @return cacheEnabled キャッシュを使うかどうか
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * キャッシュを使うかどうかを設定します。
     * 
     * @param cacheEnabled
     *            キャッシュを使うかどうか
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        // cacheEnabled starts false, so a variant skips shared caching unless this is set to true.
        this.cacheEnabled = cacheEnabled;
    }

    /**
     *
     * 事実テーブルにおいて値を保つキー名称を返します<br>
     * 戻り値<br>
     * 事実テーブルにおいて値を保つキー名称<BR>
     */
    @Override
    public String getReturnTypeKey() {
        return this.getClass().getSimpleName() + "_" + this.getId();
    }
}
