/*
 * Mutable, serializable holder for one collect definition: names, template names, key and value
 * maps and eventRealation, each set and read through plain accessors that keep the given
 * reference.
 */
package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CollectDef implements Serializable {

    private static final long serialVersionUID = 8589697434990117797L;
    private String name;
    private String origalName;
    private String templateNames;
    /**
     * Java serialization of this object succeeds only if the Objects put in key and value are
     * themselves serializable.
     */
    private Map<String, Object> key;
    private Map<String, Object> value;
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

    public String getTemplateNames() {
        return templateNames;
    }

    public void setTemplateNames(String templateNames) {
        this.templateNames = templateNames;
    }

    public Map<String, Object> getKey() {
        return key;
    }

    public void setKey(Map<String, Object> key) {
        this.key = key;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }

    public String getEventRealation() {
        return eventRealation;
    }

    public void setEventRealation(String eventRealation) {
        this.eventRealation = eventRealation;
    }

    @Override
    public String toString() {
        // Lists every field on its own line via reflection, including the maps through their own
        // toString, which helps when dumping parsed definitions.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
