/*
 * Evaluates the inner reference to a collection of maps, adds every value whose key is in sumkey
 * across all maps, and divides that total by the number of maps. The inner result is cast
 * unchecked, so each element must be a Map of String to Number.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

/**
 * ListMapであるMapのキーを合計しその総和の平均を返すReferenceクラス。
 *
 * @param <C> コンテキストの型
 */
public class ListMapAvgReference<C> implements Inference<C> {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -3515545253592292913L;

	/**
	 * 実行対象のReference
	 */
	private Inference<C> inference;

	/**
	 * 合計対象のキーリスト
	 */
	private Set<String> sumkey;

	/**
	 * コンストラクタ
	 *
	 * @param inference 実行対象のReference
	 * @param sumkey 合計対象のキーリスト
	 */
	public ListMapAvgReference(Inference<C> inference, Set<String> sumkey) {
		super();
		this.inference = inference;
		this.sumkey = sumkey;
	}


	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@Override
	public Object execute(C context) {
		// Every map counts toward the divisor even when none of its keys match. For example, with
		// maps {a=1,b=2} and {a=3} and sumkey {a,b}, the total 6 is divided by 2, giving 3.
		Collection<Map<String,Number>> col = (Collection<Map<String,Number>>)inference.execute(context);
		BigDecimal ret = BigDecimal.ZERO;
		for(Map<String,Number> map :col) {
			for(Map.Entry<String, Number> entry : map.entrySet()) {
				if(sumkey.contains(entry.getKey())) {
					ret = ret.add(TypeConverter.convert(entry.getValue()).toBigDecimal());
				}
			}
		}
		// DECIMAL128 limits the quotient to 34 significant digits, so a non-terminating result
		// such as 1/3 is rounded instead of throwing ArithmeticException.
		return ret.divide(TypeConverter.convert(col.size()).toBigDecimal(),MathContext.DECIMAL128);
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getReturnTypeKey()
	 */
	@Override
	public String getReturnTypeKey() {
		return getClass().getSimpleName() + "_" + inference.getReturnTypeKey() + "_" + sumkey.toString();
	}

}
