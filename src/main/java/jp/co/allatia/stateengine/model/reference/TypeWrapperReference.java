/*
 * Wraps another inference and passes its result through TypeConverter to a fixed target class. The
 * wrapped inference is exposed through getInference.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

/**
 * inferenceの処理結果を指定のクラスに型変換する。
 */
public class TypeWrapperReference<C> implements Inference<C> {

	private static final long serialVersionUID = 768985336840257778L;

	// ラップするinference
	protected Inference<C> inference;

	// 変換先のクラス
	protected Class<?> targetTypeClazz;

	public TypeWrapperReference(Inference<C> inference, Class<?> targetTypeClazz) {
		this.inference = inference;
		this.targetTypeClazz = targetTypeClazz;
	}

	/**
	 * inferenceの処理結果を指定のクラスに型変換する。
	 */
	@Override
	public Object execute(C context) {

		return TypeConverter.convert(inference.execute(context)).to(targetTypeClazz);

	}

	public Inference<C> getInference() {
		return inference;
	}

	@Override
	public String getReturnTypeKey() {
		// Nesting the wrapped key keeps keys distinct per source and target. For example, a
		// wrapped RuleReference_total converted to BigDecimal gives
		// TypeWrapperReference_RuleReference_total_BigDecimal.
		return this.getClass().getSimpleName() + "_" + inference.getReturnTypeKey() + "_"
				+ targetTypeClazz.getSimpleName();
	}
}
