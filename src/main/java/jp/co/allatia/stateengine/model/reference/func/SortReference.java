/*
 * Evaluates the inner reference to a List, takes a copy through DeepCloneUtils.deepClone, sorts
 * that copy with ListComparator and returns the sorted copy.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.util.Collections;
import java.util.List;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.DeepCloneUtils;

/**
 * 内部のリストの中身を比較してソートするReferenceクラス
 *
 * @param <C>　コンテキストの型
 */
public class SortReference<C> implements Inference<C> {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 6431757528328119957L;

	/**
	 * 実行対象となるReference
	 */
	private Inference<C> listreferecnce;

	/**
	 * コンストラクタ
	 *
	 * @param listreferecnce 実行対象のReference
	 */
	public SortReference(Inference<C> listreferecnce) {
		super();
		this.listreferecnce = listreferecnce;
	}


	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@Override
	public Object execute(C context) {
		List list = (List)listreferecnce.execute(context);
		// Collections.sort reorders in place, so it is handed the copy rather than the list the
		// inner reference returned.
		List copylist = DeepCloneUtils.deepClone(list);
		// Collections.sort is stable, so elements the comparator treats as equal keep their
		// relative order from the copy.
		Collections.sort(copylist,new ListComparator());
		return copylist;
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getReturnTypeKey()
	 */
	@Override
	public String getReturnTypeKey() {
		return getClass().getSimpleName() + "_" + listreferecnce.getReturnTypeKey();
	}

}
