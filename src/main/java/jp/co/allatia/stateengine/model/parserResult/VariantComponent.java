/*
 * Holds two live, mutable maps keyed by string: Variant entries, and per-key maps of
 * AttributeClazz. PersisterFieldReference reads the second map to build default values when a
 * struct is empty.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.Variant;

public class VariantComponent<C> implements Serializable {
    private static final long serialVersionUID = 3127928424875721966L;

    private Map<String, Variant<C>> variantMap = Maps.newHashMap();
    private Map<String, Map<String, AttributeClazz>> structAttributeClazzMap = Maps.newHashMap();

    public Map<String, Map<String, AttributeClazz>> getStructAttributeClazzMap() {
        return structAttributeClazzMap;
    }

    public Map<String, Variant<C>> getVariantMap() {
        return variantMap;
    }
}
