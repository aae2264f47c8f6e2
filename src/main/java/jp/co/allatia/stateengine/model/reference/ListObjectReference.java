/*
 * Inference that fetches a value from the fact store by key. When a member path is set, it reads a
 * dotted member from that value through EventMemberReference.getMemberValue.
 */
package jp.co.allatia.stateengine.model.reference;

import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.lang.StringUtils;

public class ListObjectReference implements Inference<CallContext<Object>> {
    private static final long serialVersionUID = 6577686878754046011L;

    private String listKey;
    private String listMemberName;

    public ListObjectReference(String listKey, String listMemberName) {
        this.listKey = listKey;
        this.listMemberName = listMemberName;
    }


    @Override
    public Object execute(CallContext<Object> context) {
        Object obj = context.getFactStore().get(listKey);

        // With a null or empty member name, the stored object is returned unchanged.
        if (StringUtils.isNotEmpty(listMemberName)) {
            //member reference is given
            Map<String, Object> map = (Map<String, Object>) obj;
            // The stored value must be a map here, and the path uses the same segment matching as
            // event member lookups.
            Object ret = EventMemberReference.getMemberValue(map, listMemberName);
            return ret;
        }
        return obj;
    }

    @Override
    public String getReturnTypeKey() {
        return getClass().getSimpleName() + "_" + listKey + "_" + listMemberName;
    }
}
