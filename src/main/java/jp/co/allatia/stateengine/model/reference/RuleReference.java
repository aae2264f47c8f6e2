/*
 * Resolves a rule reference by reading the value stored under the rule's name in the call
 * context's fact store. It fails with RULE_DEF_ERROR when nothing has been stored under that name
 * yet. Its type key is the class's simple name joined to the rule name.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.Inference;

public class RuleReference implements Inference<CallContext<Object>> {

	private static final long serialVersionUID = -1626054968060259910L;

	private String ruleName;

	public RuleReference(String ruleName) {

		super();

		this.ruleName = ruleName;
	}

	/**
	 * Ruleを参照する。<br>
	 *
	 * FactStoreから参照するため、未発火の場合は例外とする。
	 */
	@Override
	public Object execute(CallContext<Object> context) {
		// Ruleを参照する。FactStoreから参照するため、未発火の場合は例外とする。

		// すでにfactStoreに保存されているか
		if (!context.getFactStore().contains(ruleName)) {
			// 未発火のRule参照である。
			throw new StateEngineException(ErrorKind.RULE_DEF_ERROR, "未発火のRule参照をしています。ruleName:" + ruleName);
		} else {
			return context.getFactStore().get(ruleName);
		}
	}

	@Override
	public String getReturnTypeKey() {
		// The rule name keeps keys distinct per rule, so rule name total gives
		// RuleReference_total.
		return this.getClass().getSimpleName() + "_" + ruleName;
	}
}
