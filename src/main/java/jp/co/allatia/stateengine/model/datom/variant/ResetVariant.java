/*
 * Delegates to one of several named variants. It runs the first map entry whose namespace, as
 * DslUtils derives it from the key, is in the set stored in the fact store under #NAMESPACE_KEY#.
 * The delegate's result is returned as is, and null is returned when no namespace matches.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.util.DslUtils;

public class ResetVariant extends AbstractVariant implements Variant<CallContext<Object>> {
    private static final long serialVersionUID = -5244646128555106367L;
    private Map<String, Variant> variantMap = Maps.newHashMap();

    /**
     * variantMapを取得します。
     * @return variantMap
     */
    public Map<String, Variant> getVariantMap() {
        return variantMap;
    }

    public ResetVariant(String name) {
        super(name);
    }

    @Override
    protected Object executeSub(CallContext<Object> context) {
        Set<String> namespaceSet = (Set) context.getFactStore().get("#NAMESPACE_KEY#");
        // The map is a HashMap, so when several keys' namespaces match, insertion order does not
        // decide which one runs.
        for (Map.Entry<String, Variant> entry : variantMap.entrySet()) {
            if (namespaceSet.contains(DslUtils.getNamespaceFromName(entry.getKey()))) {
                return entry.getValue().execute(context);
            }
        }
        return null;
    }

}
