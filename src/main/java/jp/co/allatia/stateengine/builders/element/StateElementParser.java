/*
 * Creates a StateReference for a state name without checking the model, and always reports its
 * type as "string". FieldMethodParser picks StateParser when the inference it holds is a
 * StateReference.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.StateReference;

/**
 * StateElementParserです。
 *
 */
public class StateElementParser extends ElementParserFactory {
	private String factDslName;

	public StateElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig, String factDslName) {
		super(inputObject, dslModel,dslConfig);
		this.factDslName = factDslName;
		// Set in the constructor, so stateName is available even before parser runs.
		stateName = factDslName;
	}

	@Override
	protected void parser() {
		inference = new StateReference(factDslName);
	}

	/*
	 * Stateにあるかを判定するのみ
	 */
	public static boolean isState(String name, DslConfig dslConfig) {
		return getDslConfig(name,dslConfig).getStateMap().containsKey(name);
	}

	@Override
	public AttributeClazz getReturnType() {
		AttributeClazz az = new AttributeClazz();
		az.setDefTypeName("string");
		return az;
	}

}
