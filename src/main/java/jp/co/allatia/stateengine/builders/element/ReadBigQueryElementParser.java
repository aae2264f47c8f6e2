/*
 * Creates a ReadBigQueryReference only when the model's read-bigquery map holds the name, and
 * leaves inference unset otherwise.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ReadBigQueryReference;

/**
 * 
 * readbigqueryのreferenceを作成するものです。
 */
public class ReadBigQueryElementParser extends ElementParserFactory{
	private String factDslName;

	public ReadBigQueryElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig, String factDslName) {
		super(inputObject, dslModel,dslConfig);
		this.factDslName = factDslName;
	}

	@Override
	protected void parser() {
		if(! this.dslModel.getReadBigQueryComponent().getReadBigQueryMap().containsKey(factDslName)) {
			return;
		}
		inference = new ReadBigQueryReference(factDslName);
	}

	
	public static boolean isReadBigQuery(String name,DslConfig dslConfig) {
		// A name is accepted if either the current definition map or the legacy definition map
		// holds it; getDslConfig is called once for each map.
		return getDslConfig(name,dslConfig).getReadBigQueryDefMap().containsKey(name) || getDslConfig(name,dslConfig).getReadBigQueryLegacyDefMap().containsKey(name);
	}
}
