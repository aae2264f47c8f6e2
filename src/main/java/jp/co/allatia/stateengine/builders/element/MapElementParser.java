/*
 * Builds a MapReference by parsing each entry value through its own ElementParserFactory, using
 * the attribute type looked up for that entry's key. Each value's return type is recorded under
 * the key's name.
 */
package jp.co.allatia.stateengine.builders.element;

import java.util.Iterator;
import java.util.Map;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.MapReference;

public class MapElementParser extends ElementParserFactory {

	private AttributeClazz az = new AttributeClazz();

	public MapElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
		super(inputObject, dslModel, dslConfig);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void parser() {
		if (inputObject instanceof Map) {
			MapReference mapref = new MapReference();
			Map<String, Object> map = (Map) inputObject;
			Iterator it_map = map.entrySet().iterator();
			while (it_map.hasNext()) {
				// mapから1エントリ取り出す
				Map.Entry entry_d = (Map.Entry) it_map.next();
				// Keys must be Strings; any other key type fails this cast with
				// ClassCastException.
				String key = (String) entry_d.getKey();
				Object value = entry_d.getValue();
				ElementParserFactory factory = new ElementParserFactory(value, dslModel, dslConfig);
				factory.setAttributeClazz(getAttributeClazz(attributeClazz,key));
				factory.execute();
				if (factory.getInference() == null) {
					// Unlike the list parser, this stops at the first unresolved value and leaves
					// the later entries unparsed.
					break ;
				}
				mapref.getMap().put(key, factory.getInference());
				factory.getReturnType().setName(key);
				az.getAttributeClazz().add(factory.getReturnType());
			}
			// すべての要素が解析済みの時のみ
			if (mapref.getMap().size() == map.size()) {
				inference = mapref;
			}
		}
	}

	public static boolean isMap(Object inputObject) {
		return inputObject instanceof Map;
	}
	
	@Override
	public AttributeClazz getReturnType() {
		az.setDefTypeName("map");
		return az;
	}
}
