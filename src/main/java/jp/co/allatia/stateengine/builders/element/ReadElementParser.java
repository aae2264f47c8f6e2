/*
 * Creates a ReadReference for a name found in the model's read attribute map. isRead checks the
 * configuration's read map instead, so a name can pass isRead and still leave inference unset.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ReadReference;

/**
 * 
 * readのreferenceを作成するものです。
 */
public class ReadElementParser extends ElementParserFactory{
	private String factDslName;

	public ReadElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig, String factDslName) {
		super(inputObject,dslModel, dslConfig);
		this.factDslName = factDslName;
	}

	@Override
	protected void parser() {
		if(!dslModel.getReadComponent().getAttributeClazzMap().containsKey(factDslName)) {
			return;
		}
		inference = new ReadReference(factDslName);
	}

	
	public static boolean isRead(String name,DslConfig dslConfig) {
		return getDslConfig(name,dslConfig).getReadMap().containsKey(name);
	}
}
