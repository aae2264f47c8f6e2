/*
 * Base for named variants. execute wraps the subclass hook executeSub with optional performance
 * timing, and in this base both the hook and getOperation return null. Subclasses override
 * executeSub to compute the value and may override getOperation. The cache fields here are only
 * stored and returned, for subclasses such as CommonVariant to read.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.util.LogUtils;

public class AbstractVariant implements Variant<CallContext<Object>> {
    private static final long serialVersionUID = 3176214486153507155L;
    protected String name;
    private Class<?> returnValueClazz;
    private Inference cacheInference;
    private boolean cacheEnabled;

    public AbstractVariant(String name) {
        this.name = name;
    }

    public AbstractVariant(String name, Class<?> returnValueClazz) {
        this.name = name;
        this.returnValueClazz = returnValueClazz;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return name;
    }

    public Inference<CallContext<Object>> getOperation() {
        return null;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        long start = 0;
        // Timing starts only when the global performance flag is on; otherwise start stays 0.
        if (AllatiaProperties.isPerformanceLogEnabled) {
            start = System.nanoTime();
        }
        Object ret = executeSub(context);
        // Logs only for variants whose getOperation returns an Operation. The base null never
        // passes instanceof, so plain variants run the timing check but write no log.
        if (AllatiaProperties.isPerformanceLogEnabled && getOperation() instanceof Operation) {
            LogUtils.log4IoInput(start, "plugin", "variant");
        }
        return ret;
    }

    protected Object executeSub(CallContext<Object> context) {
        // Default hook used by subclasses that do not override it; the variant then always
        // evaluates to null.
        return null;
    }

    @Override
    public Inference getCacheInference() {
        return cacheInference;
    }

    public void setCacheInference(Inference cacheInference) {
        this.cacheInference = cacheInference;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public String getReturnTypeKey() {
        return getClass().getSimpleName() + "_" + getId();
    }
}
