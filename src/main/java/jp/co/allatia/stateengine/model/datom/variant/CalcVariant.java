/*
 * Evaluates a Calc once per context and memoises the result in that context's variant cache under
 * the variant name, so later calls with the same context return the stored value instead of
 * recomputing.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.command.Calc;
import jp.co.allatia.stateengine.model.datom.Variant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalcVariant extends AbstractVariant implements Variant<CallContext<Object>> {

	private static final long serialVersionUID = 6672827975078137996L;
	private static final Logger log = LogManager.getLogger(CalcVariant.class);
	private Calc<CallContext<Object>> calc;
	
	public CalcVariant(String name, Calc<CallContext<Object>> calc, Class<?> returnValueClazz) {
		super(name, returnValueClazz);
		this.calc = calc;
	}

	@Override
	public Object execute(CallContext<Object> context) {
		if (log.isDebugEnabled()) {
			log.debug("    バリアント評価します。バリアント:" + getName());
		}
		// The cache is created lazily the first time any variant is evaluated against this
		// context.
		if (context.getVariantCache() == null) {
			context.createVariantCache();
		}
		Object ret = context.getVariantCache().get(getName());
		// A stored null counts as not yet evaluated, so a Calc that returns null runs again on
		// every call.
		if (ret != null) {
			if (log.isDebugEnabled()) {
				log.debug("    バリアント値すでに評価しました。バリアント:" + getName() + " バリアント値:" + context.getVariantCache().get(getName()));
			}
			return ret;
		}
		// The result is stored first and then read back from the cache, so the caller gets
		// whatever the cache holds under this name.
		context.getVariantCache().put(getName(),calc.execute(context));
		if (log.isDebugEnabled()) {
			log.debug("    バリアント評価終了します。バリアント:" + getName() + " バリアント値:" + context.getVariantCache().get(getName()));
		}
		return context.getVariantCache().get(getName());
	}

}
