/*
 * Describes one attribute as a tree node: a name, a defined type name, a resolved Java class,
 * optional enum definitions and child attributes. typeDef points at another node, so a node can
 * refer to a type description held elsewhere. Every field is plain get/set with no checks.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.Definition.EnumOnlyName;

public class AttributeClazz implements Serializable {
	private static final long serialVersionUID = 3894766058770941793L;
	private String name;
	private String defTypeName;
	private Class<?> clazz;
	/**
	 * Starts as an empty linked list so children can be added without a null check.
	 * setAttributeClazz replaces the list reference instead of copying into it.
	 */
	private List<AttributeClazz> attributeClazz = Lists.newLinkedList();
	private EnumDef enumDef;
	private EnumOnlyName enumOnlyName;
	private AttributeClazz typeDef;

	public AttributeClazz getTypeDef() {
		return this.typeDef;
	}

	/**
	 * Stores a reference to the other node, not a copy, so later changes to that node show through
	 * here.
	 */
	public void setTypeDef(AttributeClazz typeDef) {
		this.typeDef = typeDef;
	}

	public EnumDef getEnumDef() {
		return this.enumDef;
	}

	public void setEnumDef(EnumDef enumDef) {
		this.enumDef = enumDef;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class<?> getClazz() {
		return this.clazz;
	}

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	public String getDefTypeName() {
		return this.defTypeName;
	}

	public void setDefTypeName(String defTypeName) {
		this.defTypeName = defTypeName;
	}

	public List<AttributeClazz> getAttributeClazz() {
		return this.attributeClazz;
	}

	public void setAttributeClazz(List<AttributeClazz> attributeClazz) {
		this.attributeClazz = attributeClazz;
	}

	public EnumOnlyName getEnumOnlyName() {
		return this.enumOnlyName;
	}

	public void setEnumOnlyName(EnumOnlyName enumOnlyName) {

		this.enumOnlyName = enumOnlyName;
	}

}
