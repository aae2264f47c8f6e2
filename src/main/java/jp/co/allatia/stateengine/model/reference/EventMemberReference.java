/*
 * Inference that looks up an Event in the context's fact store by id and walks a dotted field path
 * through its property map. getMemberValue matches a segment against the top-level keys.
 * getSubFiledValue then descends through nested maps and, for lists, searches each map element in
 * turn.
 */
package jp.co.allatia.stateengine.model.reference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Event;

public class EventMemberReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = 488238763515764463L;
    protected String factId;
    protected String field;

    public EventMemberReference(String factId, String field) {
        this.factId = factId;
        this.field = field;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // If the fact id is not in the store, fact is null and getProperty then throws
        // NullPointerException.
        Event fact = (Event) context.getFactStore().get(factId);
        return getMemberValue(fact.getProperty(), field);
    }

    public static Object getMemberValue(Map<String, Object> factValue, String field) {
        // Splits on a literal dot, so a.b.c gives three segments and a field without dots gives
        // one.
        String[] fields = field.split("\\.");
        int i = 0;
        for (String str : fields) {
            i++;
            // If a segment is not a top-level key, the loop moves on and tries the next segment
            // against the same top-level map. So a.b returns the top-level b when a is absent.
            for (Map.Entry<String, Object> entry : factValue.entrySet()) {
                if (str.equals(entry.getKey())) {
                    if (i == fields.length) {
                        return entry.getValue();
                    }
                    // Passes only the segments after the matched one. For a.b.c matching a at i =
                    // 1, the rest is [b, c].
                    return getSubFiledValue(entry.getValue(), Arrays.copyOfRange(fields, i, fields.length));
                }
            }

        }
        // Reached when no segment matches a top-level key, including when the map is empty.
        return null;
    }

    /**
     * For a list, returns the first non-null match found in its map elements. When nothing
     * matches, null is returned.
     */
    private static Object getSubFiledValue(Object obj, String[] fields) {
        int i = 0;
        // As in getMemberValue, a segment that matches nothing is skipped, and the next segment is
        // tried against the same object.
        for (String str : fields) {
            i++;
            if (obj instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) obj;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (str.equals(entry.getKey())) {
                        if (i == fields.length) {
                            return entry.getValue();
                        }
                        return getSubFiledValue(entry.getValue(), Arrays.copyOfRange(fields, i, fields.length));
                    }
                }
            } else if (obj instanceof List) {
                // Each map element gets the full remaining path, and non-map elements are skipped.
                // If no element yields a value, the next segment is tried against the whole list.
                List listObj = (List) obj;
                for (Object lObj : listObj) {
                    if (lObj instanceof Map) {
                        Object ret = getSubFiledValue(lObj, fields);
                        if (ret != null) {
                            return ret;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getReturnTypeKey() {
        // The key is the class name, the fact id and the whole dotted path.
        return getClass().getSimpleName() + "_" + factId + "_" + field;
    }
}
