/*
 * Holds one parsed attribute type as a serializable tree node: a name, a type-definition name, a
 * Java class, optional enum information, an optional separate type definition and an ordered list
 * of child attributes. Fields are read and written only through plain getters and setters, and
 * toString renders the whole object by reflection.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.Definition.EnumOnlyName;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class AttributeClazz implements Serializable {

    private static final long serialVersionUID = 3894766058770941793L;

    private String name;
    
    private String defTypeName;
    
    private Class<?> clazz;

    /**
     * Starts as an empty linked list, so getAttributeClazz returns null only after
     * setAttributeClazz is given null; children keep the order in which they are added.
     */
    private List<AttributeClazz> attributeClazz = Lists.newLinkedList();

    private EnumDef enumDef;

    private EnumOnlyName enumOnlyName;

    /**
     * Another node of the same type, so a node can point at a separate definition as well as
     * holding its own children.
     */
    private AttributeClazz typeDef;

    /**
     * @return typeDef
     */
    public AttributeClazz getTypeDef() {
        return typeDef;
    }

    /**
     * @param typeDef セットする typeDef
     */
    public void setTypeDef(AttributeClazz typeDef) {
        this.typeDef = typeDef;
    }

    /**
     * @return enumDef
     */
    public EnumDef getEnumDef() {
        return enumDef;
    }

    /**
     * @param enumDef セットする enumDef
     */
    public void setEnumDef(EnumDef enumDef) {
        this.enumDef = enumDef;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name セットする name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return clazz
     */
    public Class<?> getClazz() {
        return clazz;
    }

    /**
     * @param clazz セットする clazz
     */
    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * @return defTypeName
     */
    public String getDefTypeName() {
        return defTypeName;
    }

    /**
     * @param defTypeName セットする defTypeName
     */
    public void setDefTypeName(String defTypeName) {
        this.defTypeName = defTypeName;
    }

    /**
     * @return attributeClazz
     */
    public List<AttributeClazz> getAttributeClazz() {
        // Returns the stored list itself, not a copy, so adding to the result changes this node's
        // children.
        return attributeClazz;
    }

    /**
     * @param attributeClazz セットする attributeClazz
     */
    public void setAttributeClazz(List<AttributeClazz> attributeClazz) {
        // Replaces the list reference without copying it; later changes to the passed list show
        // through this node.
        this.attributeClazz = attributeClazz;
    }

    /**
     * @return enumOnlyName
     */
    public EnumOnlyName getEnumOnlyName() {
        return enumOnlyName;
    }

    /**
     * @param enumOnlyName セットする enumOnlyName
     */
    public void setEnumOnlyName(EnumOnlyName enumOnlyName) {
        this.enumOnlyName = enumOnlyName;
    }

    @Override
    public String toString() {
        // Prints each field on its own line; the child list and typeDef are printed through their
        // own toString, so nested nodes appear in the output.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
    
}
