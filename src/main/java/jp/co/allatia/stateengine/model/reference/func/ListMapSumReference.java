/*
 * Evaluates the inner reference to a collection of maps and returns, as a BigDecimal, the sum of
 * every value whose key is in sumkey across all of the maps.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

/**
 * ListMapであるMapのキーを合計し、その総和を返すReferenceクラス。
 *
 * @param <C> コンテキストの型
 */
public class ListMapSumReference<C> implements Inference<C> {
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
	public ListMapSumReference(Inference<C> inference, Set<String> sumkey) {
		super();
		this.inference = inference;
		this.sumkey = sumkey;
	}


	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@Override
	public Object execute(C context) {
		Collection<Map<String,Number>> col = (Collection<Map<String,Number>>)inference.execute(context);
		BigDecimal ret = BigDecimal.ZERO;
		for(Map<String,Number> map :col) {
			for(Map.Entry<String, Number> entry : map.entrySet()) {
				// Keys outside sumkey are skipped, and a key present in several maps adds once per
				// map. For example, {a=1,b=2} and {a=3} with sumkey {a} give 4.
				if(sumkey.contains(entry.getKey())) {
 					ret = ret.add(TypeConverter.convert(entry.getValue()).toBigDecimal());
				}
			}
		}
		// An empty collection, or one with no matching keys, yields BigDecimal.ZERO.
		return ret;
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getReturnTypeKey()
	 */
	@Override
	public String getReturnTypeKey() {
		// The key joins the class name, the inner key and sumkey's toString, whose element order
		// follows the set's own iteration order.
		return getClass().getSimpleName() + "_" + inference.getReturnTypeKey() + "_" + sumkey.toString();
	}

}
