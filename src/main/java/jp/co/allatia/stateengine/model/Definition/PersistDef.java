/*
 * Serializable bean holding one persist entry: a logical name, the name of the real data, a
 * free-form attribute map and an event relation string, with every field null until its setter is
 * called.
 */
package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PersistDef implements Serializable {
    private static final long serialVersionUID = -3791716573896741893L;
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
     * Keeps the caller's map by reference, so edits to it after this call are visible here; each
     * value must be serializable for the object to serialize.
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
        // Builds a multi-line string of all fields by reflection, printing the attribute map
        // through its own toString.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
