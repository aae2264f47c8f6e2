/*
 * Inference that evaluates an inner inference, which must return a map, and replaces a null or
 * empty result with a map of default values. The attribute definitions come from the thread's DSL
 * model, keyed by the inner inference's id. The persister component is checked first, then the
 * variant component's struct map. init then builds each default recursively from its
 * AttributeClazz.
 */
package jp.co.allatia.stateengine.model.reference;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

import org.apache.commons.collections.MapUtils;

public class PersisterFieldReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = 8966690976802656014L;
    protected Inference<CallContext<Object>> inference;

    public PersisterFieldReference(Inference<CallContext<Object>> inference) {
        this.inference = inference;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // The inner result must be a Map or null; anything else fails the cast.
        Map<String, Object> factValue = (Map<String, Object>) inference.execute(context);
        if (MapUtils.isEmpty(factValue)) {
            //has variant filed alias and is initialized or not
            factValue = initialWhenEmpty(factValue, inference.getId());
        }
        return factValue;
    }


    private Map<String, Object> initialWhenEmpty(Map<String, Object> factValue, String id) {
        // Repeats the caller's emptiness check, so a non-empty map passed here is returned
        // untouched.
        if (MapUtils.isEmpty(factValue)) {
            Map<String, AttributeClazz> attributeClazzMap = null;
            // Persister definitions take precedence; the variant struct map is consulted only when
            // the id is absent from them.
            if (ThreadLocalDslModel.getThreadInstance().getDsl()
                    .getPersisterComponent().getAttributeClazzMap().containsKey(id)) {
                attributeClazzMap = ThreadLocalDslModel.getThreadInstance().getDsl()
                        .getPersisterComponent().getAttributeClazzMap().get(id);
            } else if (ThreadLocalDslModel.getThreadInstance().getDsl()
                    .getVariantComponent().getStructAttributeClazzMap().containsKey(id)) {
                attributeClazzMap = ThreadLocalDslModel.getThreadInstance().getDsl()
                        .getVariantComponent().getStructAttributeClazzMap().get(id);
            }
            Map<String, Object> ret = Maps.newHashMap();
            // If the id is in neither map, attributeClazzMap stays null and this loop throws
            // NullPointerException.
            for (Map.Entry<String, AttributeClazz> entry : attributeClazzMap.entrySet()) {
                ret.put(entry.getKey(), init(entry.getValue()));
            }
            return ret;
        } else {
            return factValue;
        }
    }

    /**
     * Maps the declared class to a default. Maps and lists are filled recursively from child
     * attributes, numbers become Integer 0 and strings become empty. Enum and unmatched attributes
     * become null.
     */
    private Object init(AttributeClazz attributeClazz) {
        if (Map.class.equals(attributeClazz.getClazz())) {
            Map<String, Object> ret = Maps.newHashMap();
            for (AttributeClazz entry : attributeClazz.getAttributeClazz()) {
                ret.put(entry.getName(), init(entry));
            }
            return ret;
        } else if (java.util.List.class.equals(attributeClazz.getClazz())) {
            List list = Lists.newArrayList();
            for (AttributeClazz entry : attributeClazz.getAttributeClazz()) {
                list.add(init(entry));
            }
            return list;
        } else if (Number.class.isAssignableFrom(attributeClazz.getClazz())) {
            return new Integer(0);
        } else if (String.class.equals(attributeClazz.getClazz())) {
            return "";
        } else if (attributeClazz.getEnumDef() != null) {
            return null;
        } else if (attributeClazz.getTypeDef() != null) {
            return init(attributeClazz.getTypeDef());
        } else {
            return null;
        }

    }

    @Override
    public String getId() {
        // Delegates to the inner inference, so the id exposed here is the one used for definition
        // lookup.
        return inference.getId();
    }


    @Override
    public String getReturnTypeKey() {
        return getClass().getSimpleName() + "_" + inference.getReturnTypeKey();
    }

}
