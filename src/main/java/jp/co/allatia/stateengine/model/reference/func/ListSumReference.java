/*
 * Adds up every number in the collection produced by the inner reference and returns the total as
 * a BigDecimal; an empty collection gives zero.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.math.BigDecimal;
import java.util.Collection;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

/**
 * 数値が入ったリストを合計したReferenceクラス。
 *
 * @param <C> コンテキストの型
 */
public class ListSumReference<C> implements Inference<C> {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -3660771290496764874L;

	/**
	 * 実行対象となる参照
	 */
	private Inference<C> inference;

	/**
	 * コンストラクタ
	 *
	 * @param inference 実行対象となる参照
	 */
	public ListSumReference(Inference<C> inference) {
		super();
		this.inference = inference;
	}


	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@Override
	public Object execute(C context) {
		Collection<Number> col = (Collection<Number>)inference.execute(context);
		BigDecimal ret = BigDecimal.ZERO;
		for(Number n : col) {
			// Each element goes through TypeConverter first, so elements of different Number types
			// are all added as BigDecimal values.
			ret = ret.add(TypeConverter.convert(n).toBigDecimal());
		}
		return ret;
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getReturnTypeKey()
	 */
	@Override
	public String getReturnTypeKey() {
		// No key set is appended here, since this reference is built from the inner reference
		// alone.
		return getClass().getSimpleName() + "_" + inference.getReturnTypeKey();
	}

}
