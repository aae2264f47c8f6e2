package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One attribute of a DSL definition (event, datom, type, struct variant, ...): its name, its DSL
 * type ("string", "number", "map", "list", a type or enum name, ...) and, for maps and lists, the
 * nested attributes. The element type of a list of scalars is kept under the null key.
 */
public class AttributeAccess implements Serializable {

    private static final long serialVersionUID = 5216833297424113568L;
    /**
     * 属性名
     */
    private String name;
    /**
     * DSLのデータ型
     */
    private String type;
    /**
     * 子属性一覧（map / list の場合）。null until set.
     */
    private Map<String, AttributeAccess> attributeAccess;

    /**
     * @param name 属性名
     * @param type DSLのデータ型（未定の場合はnull）
     */
    public AttributeAccess(String name, String type) {
        // The name is fixed at construction; the type may start as null and be filled in later
        // through setType.
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * This returns null until setAttributeAccess is called.
     */
    public Map<String, AttributeAccess> getAttributeAccess() {
        return attributeAccess;
    }

    /**
     * The map is stored as passed, not copied.
     */
    public void setAttributeAccess(Map<String, AttributeAccess> attributeAccess) {
        this.attributeAccess = attributeAccess;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
