/*
 * Evaluates a boolean rule: the condition's result is ORed with a fixed default, stored in the
 * context's fact store under the rule name, and returned. The name doubles as the rule id and
 * forms the key "BoolRule_<name>". The event relation is only held for callers through its getter
 * and setter and plays no part in evaluation.
 */
package jp.co.allatia.stateengine.model.datom.rule;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.datom.Rule;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * ルール実装クラス。ルールの定義内容を保持します
 *
 * ルールは前提条件を判断して、その成立結果を返します。
 *
 * </pre>
 */
public class BoolRule implements Rule<CallContext<Object>> {

	private static final Logger log = LoggerFactory.getLogger(BoolRule.class);

	private static final long serialVersionUID = -7324102757967814697L;

	/**
	 * ルール名（普通の一意名称）
	 */
	private String name;

	/**
	 * ルールの前提条件
	 */
	private Condition<CallContext<Object>> conditon;

	/**
	 * ルールの既定値。
	 */
	private boolean defaultValue;

	/**
	 * BoolRule実装クラス内部変数
	 */
	private MulityEventRelation eventRelation;

	/**
	 * BoolRule実装クラスのコンストラクタ。
	 *
	 * @param _name ルール名称
	 * @param _defaultValue ルールの既定値
	 * @param _conditon ルールの前提条件
	 */
	public BoolRule(String _name, boolean _defaultValue, Condition<CallContext<Object>> _conditon) {
		// The condition is stored as given and is called on every execute, so it must not be null.
		this.name = _name;
		this.defaultValue = _defaultValue;
		this.conditon = _conditon;
	}

	@Override
	public String getId() {
		return this.name;
	}

	/**
	 * ルールの既定値を戻します。
	 *
	 * @return defaultValue ルールの既定値 boolean
	 */
	public boolean isDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public Boolean getDefaultValue() {
		// Returns the same value as isDefaultValue, boxed to Boolean to match the Rule interface.
		return this.defaultValue;
	}

	/**
	 * BoolRule実装クラス 内部変数 access-method
	 *
	 * @return 内部変数 MulityEventRelation
	 */
	@Override
	public MulityEventRelation getEventRelation() {
		return eventRelation;
	}

	/**
	 * BoolRule実装クラス 内部変数 access-method
	 */
	public void setEventRelation(MulityEventRelation eventRelation) {
		this.eventRelation = eventRelation;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * ルールを評価。前提条件の評価結果がtrueとなれば、ルール評価結果=true。<br>
	 * そうではない場合、ルールの既定値で決定します。<br>
	 * 評価結果は事実テーブルに登録します。
	 *
	 * @param inputData
	 *            CallContext 業務実行レベルの管理クラス
	 */
	@Override
	public Boolean execute(CallContext<Object> inputData) {

		if (log.isDebugEnabled()) {
			log.debug("    ルール評価します。ルール:" + this.name);
		}
		// Because the default is ORed in, a true default makes the rule true whatever the
		// condition says. For example, condition false with default true gives true, and condition
		// false with default false gives false. The non-short-circuit | still evaluates the
		// condition on every call.
		final boolean ret = this.conditon.execute(inputData) | this.defaultValue;
		// The result is written before returning, so later steps can read it from the fact store
		// by the rule name.
		inputData.getFactStore().put(this.name, ret);

		if (log.isDebugEnabled()) {
			log.debug("    ルール評価終了しました。ルール:" + this.name + " ルール値:" + ret);
		}

		return ret;
	}

	/**
	 *
	 * 事実テーブルにおいて値を保つキー名称を返します
	 *
	 * @return java.lang.String 事実テーブルにおいて値を保つキー名称
	 */
	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + this.getId();
	}

}
