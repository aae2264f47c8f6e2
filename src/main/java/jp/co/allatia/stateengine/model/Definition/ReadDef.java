/*
 * Serializable bean describing one read definition: logical and real names, a template names
 * string, a method info string, AttributeAccess attributes and an event relation, all null until
 * set except attribute, which starts as an empty HashMap.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ReadDef implements Serializable {
    private static final long serialVersionUID = 984321368334071290L;
    /**
     * 変換先の論理名
     */
    private String name;
    /**
     * 実データの名前
     */
    private String origalName;
    /**
     * テンプレート名
     */
    private String templateNames;

    /**
     * 読み取り方法情報
     */
    private String methodInfo;

    /**
     * 属性情報一覧
     */
    private Map<String, AttributeAccess> attribute = Maps.newHashMap();
    /**
     * イベントの関連付け
     */
    private String eventRealation;

    public String getEventRealation() {
        return eventRealation;
    }

    public void setEventRealation(String eventRealation) {
        this.eventRealation = eventRealation;
    }

    public String getTemplateNames() {
        return templateNames;
    }

    public void setTemplateNames(String templateNames) {
        this.templateNames = templateNames;
    }

    /**
     * Returned exactly as stored; this class does not parse or validate it.
     */
    public String getMethodInfo() {
        return methodInfo;
    }

    public void setMethodInfo(String methodInfo) {
        this.methodInfo = methodInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrigalName() {
        return origalName;
    }

    public void setOrigalName(String origalName) {
        this.origalName = origalName;
    }

    /**
     * Returns the live map, so puts on it change this object; setAttribute swaps in the caller's
     * map by reference, and null there makes this getter return null.
     */
    public Map<String, AttributeAccess> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, AttributeAccess> attribute) {
        this.attribute = attribute;
    }

    @Override
    public String toString() {
        // Prints each field on its own line via reflection, including the attribute map through
        // its toString.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
