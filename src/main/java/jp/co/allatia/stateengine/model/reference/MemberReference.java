/*
 * Inference that evaluates an inner inference and extracts one named member from the result. It
 * looks the name up directly in a map, or through the map elements of a list.
 */
package jp.co.allatia.stateengine.model.reference;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

public class MemberReference<C> implements Inference<C> {
    private static final long serialVersionUID = 6429568931014665705L;
    private Inference inference;
    private String member;

    public MemberReference(Inference inference, String member) {
        this.inference = inference;
        this.member = member;

    }

    @Override
    public Object execute(C context) {
        Object obj = inference.execute(context);
        return getSubFiledValue(obj);
    }

    /**
     * Single-level lookup: the member name is matched as a whole key and is not split on dots.
     */
    private Object getSubFiledValue(Object obj) {
        if (obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) obj;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (member.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
        } else if (obj instanceof List) {
            // Each map element of the list is checked in order, and the first non-null value is
            // returned; nested lists inside the list are skipped.
            List listObj = (List) obj;
            for (Object lObj : listObj) {
                if (lObj instanceof Map) {
                    Object ret = getSubFiledValue(lObj);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        }
        // Also reached when the result is neither a map nor a list, such as null or a string.
        return null;
    }

    @Override
    public String getReturnTypeKey() {
        return getClass().getSimpleName() + "_" + inference.getReturnTypeKey() + "_" + member;
    }

    @Override
    public String getId() {
        // Builds a dotted id from the inner id; inner id order and member total give order.total.
        return inference.getId() + "." + member;
    }

    public Inference getInference() {
        return inference;
    }

    public String getMember() {
        return member;
    }

}
