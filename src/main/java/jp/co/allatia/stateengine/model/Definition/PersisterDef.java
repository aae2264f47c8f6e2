/*
 * Serializable bean describing a persister: its name, a template names string, a map from
 * attribute names to AttributeAccess entries, and a PersisterInfo that carries a storage key and
 * ordered details.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PersisterDef implements Serializable {
    private static final long serialVersionUID = -454520542835694895L;
    /**
     * 名前
     */
    private String name;
    /**
     * テンプレート名
     */
    private String templateNames;

    /**
     * 属性情報一覧
     */
    private Map<String, AttributeAccess> attribute = Maps.newHashMap();

    /**
     * 永続化情報
     */
    private PersisterInfo persistInfo;

    public String getTemplateNames() {
        return templateNames;
    }

    /**
     * Stored as one string; nothing in this class splits or checks it.
     */
    public void setTemplateNames(String templateNames) {
        this.templateNames = templateNames;
    }

    /**
     * Null until setPersistInfo runs, unlike attribute, which starts as an empty HashMap.
     */
    public PersisterInfo getPersistInfo() {
        return persistInfo;
    }

    public void setPersistInfo(PersisterInfo persistInfo) {
        this.persistInfo = persistInfo;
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

    /**
     * Swaps in the caller's map by reference; passing null makes getAttribute return null.
     */
    public void setAttribute(Map<String, AttributeAccess> attribute) {
        this.attribute = attribute;
    }

    @Override
    public String toString() {
        // Lists each field on its own line by reflection, including the nested PersisterInfo
        // through its own toString.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
