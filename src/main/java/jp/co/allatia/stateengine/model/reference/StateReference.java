/*
 * Resolves a state reference by looking the state name up in the call context's operator store. On
 * a miss it has the context load the state's relations and then looks again.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

/**
 * 状態遷移DSLに指定されたStateを参照する。
 */
public class StateReference implements Inference<CallContext<Object>> {

	private static final long serialVersionUID = -3643022868911402870L;

	private String stateName;

	public StateReference(String stateName) {
		super();

		this.stateName = stateName;

	}

	/**
	 * 指定されたStateName項目が持つ値を返す。
	 */
	@Override
	public Object execute(CallContext<Object> context) {

		// The operator store is created on first use so the lookup below has a store to read from.
		if (context.getOperatorStore() == null) {
			context.createOperatorStore();
		}

		Object engine = context.getOperatorStore().get(stateName);

		// On a miss, readAllRelationState is called for this state name and the store is read once
		// more. If the name is still absent, execute returns null.
		if (engine == null) {
			// 状態関連を読み取る。
			context.readAllRelationState(stateName);

			engine = context.getOperatorStore().get(stateName);
		}

		return engine;
	}

	@Override
	public String getId() {

		return stateName;
	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + stateName;
	}
}
