package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Definition of an event: its name and its attributes in definition order. The attribute map
 * starts empty and is filled through getAttribute.
 */
public class EventDatomDef implements Serializable {

    private static final long serialVersionUID = 6740329137761547213L;
    /**
     * イベント名（namespace#name）
     */
    private String name;
    /**
     * 属性情報一覧
     */
    private Map<String, AttributeAccess> attribute = Maps.newLinkedHashMap();

    public String getName() {
        return name;
    }

    /**
     * The name is null until this is called.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * This returns the live map, never null; callers add attributes to it directly.
     */
    public Map<String, AttributeAccess> getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
