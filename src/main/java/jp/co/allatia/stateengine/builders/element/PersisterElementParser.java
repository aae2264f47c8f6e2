/*
 * Builds a PersisterFieldReference for a persister name. isPersister checks the name against the
 * configuration's persister map, while parser uses the model's get operations, so a name can pass
 * isPersister and still leave inference null.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.FactReference;
import jp.co.allatia.stateengine.model.reference.PersisterFieldReference;
import jp.co.allatia.stateengine.model.reference.persister.PersisterGet;

public class PersisterElementParser extends ElementParserFactory{
	private String factDslName;

	public PersisterElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig, String factDslName) {
		super(inputObject, dslModel,dslConfig);
		this.factDslName = factDslName;
	}

	@Override
	protected void parser() {
		if(! this.dslModel.getPersisterComponent().getGetOperation().containsKey(factDslName)) {
			return;
		}
		// The stored get-operation value is cast to Inference[] and wrapped as FactReference plus
		// PersisterGet. FieldMethodParser considers the exists parser only when the inference it
		// holds is this reference type.
		inference = new PersisterFieldReference(new FactReference(factDslName,
				new PersisterGet(factDslName,(Inference[]) this.dslModel.getPersisterComponent().getGetOperation().get(factDslName))));
	}

	
	public static boolean isPersister(String name,DslConfig dslConfig) {
		return getDslConfig(name,dslConfig).getPersisterMap().containsKey(name);
	}
}
