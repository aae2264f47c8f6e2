/*
 * Evaluates a variant by running its inference and storing the result by name in the context's
 * variant cache, so later reads in the same context reuse it. When this variant's cache flag and
 * the global VariantCache switch are both on, the value is also shared through VariantCache. There
 * it is keyed by operation id and evaluated arguments, with a lifetime taken from the cache
 * inference.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import jp.co.allatia.stateengine.cache.variant.VariantCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.datom.Variant;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CommonVariant extends AbstractVariant implements Variant<CallContext<Object>> {

	private static final long serialVersionUID = -6338504780544748968L;
	

	@Getter
	private Inference<CallContext<Object>> operation;

	/**
	 * Operation変数.
	 * @param name 変数名前
	 * @param operation 演算子
	 */
	public CommonVariant(String name, Inference<CallContext<Object>> operation) {
		super(name);
		this.operation = operation;
	}


	/**
	 * 変数を評価する。
	 * @param context コンテキスト
	 * @return 変数
	 */
	@Override
	protected Object executeSub(CallContext<Object> context) {
		
		if (log.isDebugEnabled()) {
			log.debug("    バリアント評価します。バリアント:「" + getName() + "」");
		}

		// Created on first use, so the lookups below never meet a null cache.
		if(context.getVariantCache() == null) {
			context.createVariantCache();
		}
		Object ret = context.getVariantCache().get(getName());
		// A stored null counts as a miss, so a null result is evaluated again on every read.
		if(ret != null) {
			if (log.isDebugEnabled()) {
				log.debug("    バリアント値すでに評価しました。バリアント:「" + getName() + "」"+ " バリアント値:「" + context.getVariantCache().get(getName()) + "」");
			}
			return ret;

		}
		if(isCacheEnabled() && VariantCache.isCacheEnabled()) {

			Object cacheLifetime = null;
			if(this.getCacheInference() != null) {
				cacheLifetime = this.getCacheInference().execute(context);

				if (log.isDebugEnabled()) {
					log.debug("    バリアント定義ライフタイム:「" + cacheLifetime + "」");
				}
			}


			// The shared-cache path needs an Operation to get its id, parameter types and
			// arguments.
			Operation o = (Operation)operation;
			
			//ここで計算します。
			Object[] argsValue = Operation.getOperationArgs(o.getParamTypes(),o.getArgs(), context);

			// The same operation id and argument values hit the same entry, even from other
			// contexts.
			Object value = VariantCache.getValue(o.getId(),argsValue,cacheLifetime);

			if(value != null) {
				if (log.isDebugEnabled()) {
					log.debug("    バリアントキャッシュから取得します。バリアント:「" + getName() + "」"+ " バリアント値:"+ value + "」");
				}
				ret = value;
			}
			else {

				// Reuses the arguments already evaluated for the key instead of evaluating them
				// twice.
				ret = o.execute(context,argsValue);

				if (log.isDebugEnabled()) {
					log.debug("    バリアントキャッシュに登録します。バリアント:「" + getName() + "」"+ " バリアント値:「" + ret + "」");
				}
				VariantCache.pubValue(operation.getId(),argsValue,ret,cacheLifetime);
			}

		}
		else {
			ret = operation.execute(context);
		}
		context.getVariantCache().put(getName(), ret);

		if (log.isDebugEnabled()) {
			log.debug("    バリアント評価終了します。バリアント:「" + getName() + "」"+ " バリアント値:「" + context.getVariantCache().get(getName()) + "」");
		}

		return ret;
	}
}
