/*
 * Creates a RuleReference only for a name found in the model's rule map. isRule checks the
 * configuration's rule map through getDslConfig instead.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.RuleReference;

public class RuleElementParser extends ElementParserFactory{
	private String factDslName;

	public RuleElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig, String factDslName) {
		super(inputObject, dslModel,dslConfig);
		this.factDslName = factDslName;
	}

	@Override
	protected void parser() {
		// Returning early keeps inference at its inherited value.
		if(!dslModel.getRuleComponent().getRuleMap().containsKey(factDslName)) {
			return;
		}
		inference = new RuleReference(factDslName);
	}

	
	public static boolean isRule(String name,DslConfig dslConfig) {
		return getDslConfig(name,dslConfig).getRuleMap().containsKey(name);
	}

}
