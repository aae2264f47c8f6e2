/*
 * Builds a ListReference by parsing each item through its own ElementParserFactory with the same
 * attribute type. Each item's inference goes into the reference and its return type goes into az.
 */
package jp.co.allatia.stateengine.builders.element;

import java.util.List;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListReference;

public class ListElementParser extends ElementParserFactory {

	
	protected AttributeClazz az = new AttributeClazz();

	public ListElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
		super(inputObject, dslModel, dslConfig);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void parser() {
		if (inputObject instanceof List) {
			az.setDefTypeName("list");
			ListReference listRef = new ListReference();
			List list = (List) inputObject;
			for (Object listItemObj : list) {
				// Every item gets the same attributeClazz, unlike map values, which each get one
				// looked up for their key.
				ElementParserFactory factory = new ElementParserFactory(listItemObj, dslModel, dslConfig);
				factory.setAttributeClazz(attributeClazz);
				factory.execute();
				if (factory.getInference() != null) {
					listRef.getList().add(factory.getInference());
					az.getAttributeClazz().add(factory.getReturnType());
				}
			}
			// すべての要素が解析済みの時のみ
			if (list.size() == listRef.getList().size()) {
				inference = listRef;
			}
		}
	}

	public static boolean isList(Object inputObject) {
		return inputObject instanceof List;
	}
	@Override
	public AttributeClazz getReturnType() {
		az.setDefTypeName("list");
		return az;
	}
}
