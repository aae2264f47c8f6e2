/*
 * Records one aggregation entry in the call context. The key and value inferences are evaluated
 * against the context, and their result maps are stored together as a CollectFact under this
 * collect's name. The name also serves as the inference ID and starts the type key.
 */
package jp.co.allatia.stateengine.model.datom.collect;

import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

/**
 * 集計
 */
public class Collect implements Inference<CallContext<Object>> {
    
    private static final long serialVersionUID = 5512517238555453846L;
    
    /**
     * 名称
     */
    private String name;
    
    /**
     * キー
     */
    private CollectKey key;
    
    /**
     * 項目
     */
    private CollectValue value;
    
    /**
     * コンストラクタ
     *
     * @param name 名称
     * @param key キー
     * @param value 項目
     */
    public Collect(String name, CollectKey key, CollectValue value) {
        this.name = name;
        this.key = key;
        this.value = value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute(CallContext<Object> context) {
        // The key map is evaluated before the value map; each call builds both maps afresh.
        Map<String, Object> keyValue = key.execute(context);
        Map<String, Object> valueValue = value.execute(context);
        // The store is created on first use, so the first Collect run in a context sets it up and
        // later runs reuse it.
        if (context.getCollectStore() == null) {
            context.createCollectStore();
        }
        // Returns whatever the store's put returns for this name.
        return context.getCollectStore().put(name, new CollectFact(keyValue, valueValue));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return name;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getReturnTypeKey() {
        // Example: for name sales this gives Collect_sales_ followed by the key's type key, an
        // underscore, then the value's type key.
        return getClass().getSimpleName() + "_" + name + "_" + key.getReturnTypeKey() + "_" + value.getReturnTypeKey();
    }
}
