/*
 * Serializable bean that names an effector and maps attribute names to AttributeAccess entries.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class EffectorDef implements Serializable {
    private static final long serialVersionUID = -4327113719696949422L;
    /**
     * 名前
     */
    private String name;
    /**
     * 属性情報一覧
     */
    private Map<String, AttributeAccess> attribute = Maps.newHashMap();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Starts as an empty HashMap, so callers can put entries at once without a null check;
     * iteration order is undefined, unlike the linked maps used in StateDatomDef.
     */
    public Map<String, AttributeAccess> getAttribute() {
        return attribute;
    }

    /**
     * Replaces the map by reference, so passing null makes getAttribute return null.
     */
    public void setAttribute(Map<String, AttributeAccess> attribute) {
        this.attribute = attribute;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
