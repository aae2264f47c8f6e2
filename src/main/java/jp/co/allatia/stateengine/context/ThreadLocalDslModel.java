package jp.co.allatia.stateengine.context;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

/**
 * dsl 情報を保もつ用クラス。
 * スレッドごとにインスタンス化する。
 * 
 *
 */
public class ThreadLocalDslModel {

	/**
	 * インスタンス保持クラス。
	 */
	private static ThreadLocal<ThreadLocalDslModel> t = new ThreadLocal<>();

	/**
	 * Dsl バージョン。
	 */
	private String dslVersion;

	/**
	 * Dsl 情報。
	 */
	private DslModel dsl;
	
	/**
	 * 隠蔽
	 */
	private ThreadLocalDslModel() {
		
	}
	
	/**
	 * スレッドごとにインスタンスを返すう。
	 * @return  インスタンス
	 */
	public static ThreadLocalDslModel getThreadInstance() {

		ThreadLocalDslModel threadLocalDslModel = t.get();

		// Each thread gets its own instance, created on first use and kept. This class never
		// removes it, so values set earlier stay visible to later work run on the same thread.
		if (null == threadLocalDslModel) {
			threadLocalDslModel = new ThreadLocalDslModel();
			t.set(threadLocalDslModel);
		}

		return threadLocalDslModel;
	}

	/**
	 * Dsl バージョン取得。
	 * @return Dsl バージョン
	 */
	public String getDslVersion() {
		return dslVersion;
	}

	/**
	 * Dsl バージョンセット。
	 * @param dslVersion Dsl バージョン。
	 */
	public void setDslVersion(String dslVersion) {
		this.dslVersion = dslVersion;
	}
	

	/**
	 * DSL Model 取得。
	 * @return DSL Model
	 */
	public DslModel getDsl() {
		return dsl;
	}

	/**
	 * DSL Model セット。
	 * @param dsl DSL Model
	 */
	public void setDsl(DslModel dsl) {
		// Rejecting null means getDsl returns null only before the first set on this thread.
		if (dsl == null) {
			throw new StateEngineException(ErrorKind.DSL_ERROR,"Dsl Model情報がありません。");
		}
		this.dsl = dsl;
	}

}
