package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Definition of a DSL type: either a structure (detail, filled through getDetail) or an alias of
 * another type (type).
 */
public class TypeDef implements Serializable {

    private static final long serialVersionUID = -7059478101253339640L;
    /**
     * type名（namespace#name）
     */
    private String name;
    /**
     * 別名の場合の型。YamlReader never sets it, so it stays null for types read from a DSL.
     */
    private String type;
    /**
     * 項目定義一覧
     */
    private Map<String, AttributeAccess> detail = Maps.newLinkedHashMap();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No setter exists for type, so for objects built here it keeps its default of null.
     */
    public String getType() {
        return type;
    }

    /**
     * Live map, never null.
     */
    public Map<String, AttributeAccess> getDetail() {
        // The map is a LinkedHashMap, so attributes come out in the order they were added.
        return detail;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
