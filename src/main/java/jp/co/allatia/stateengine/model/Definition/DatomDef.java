/*
 * Serializable holder for one datom definition: its name, an attribute map from String keys to
 * AttributeAccess, method definitions and a persistState string, with a reflection-based
 * multi-line toString.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class DatomDef implements Serializable {

    private static final long serialVersionUID = -1168958498296730341L;
    private String name;
    private Map<String, AttributeAccess> attribute;
    /**
     * methodDefineInfo methodName->method parameter
     */
    private Multimap<String, String> methodDefineInfo;
    private String persistState;

    public String getPersistState() {
        return persistState;
    }

    public void setPersistState(String persistState) {
        this.persistState = persistState;
    }

    public Multimap<String, String> getMethodDefineInfo() {
        return methodDefineInfo;
    }

    /**
     * The setter's name differs from the getter's, so callers must use setMethodDefiInfo to assign
     * this Multimap.
     */
    public void setMethodDefiInfo(Multimap<String, String> methodDefineInfo) {
        this.methodDefineInfo = methodDefineInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, AttributeAccess> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, AttributeAccess> attribute) {
        this.attribute = attribute;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
