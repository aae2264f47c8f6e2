/*
 * Serializable bean holding one effect entry: a logical name, the name of the real data, a
 * free-form attribute map and an event relation string, all null until their setters run.
 */
package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class EffectDef implements Serializable {
    private static final long serialVersionUID = 7658679159886716892L;
    /**
     * 変換先の論理名
     */
    private String name;
    /**
     * 実データの名前
     */
    private String origalName;
    /**
     * 属性情報一覧
     */
    private Map<String, Object> attribute;
    /**
     * イベントの関連付け
     */
    private String eventRealation;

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

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes to that map show through
     * getAttribute; every value must be serializable for this object to serialize.
     */
    public void setAttribute(Map<String, Object> attribute) {
        this.attribute = attribute;
    }

    public String getEventRealation() {
        return eventRealation;
    }

    public void setEventRealation(String eventRealation) {
        this.eventRealation = eventRealation;
    }

    @Override
    public String toString() {
        // Prints every field on its own line, reading them by reflection.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
