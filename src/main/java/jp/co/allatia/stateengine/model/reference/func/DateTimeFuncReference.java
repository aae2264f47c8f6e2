/*
 * Parses a fixed string into a LocalDateTime through TypeConverter on each execute, then converts
 * it to the target class when one is given. A null target class returns the LocalDateTime itself.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

/**
 * 文字列から日付、時刻を取得する。
 */
public class DateTimeFuncReference<C> implements Inference<C> {

	private static final long serialVersionUID = -4879349179941695927L;

	private String dateFuncStr;

	private Class<?> targetClazz;

	public DateTimeFuncReference(final String dateFuncStr, final Class<?> targetClazz) {

		this.dateFuncStr = dateFuncStr;

		this.targetClazz = targetClazz;
	}

	@Override
	public Object execute(C context) {

		Object dateobj = TypeConverter.convert(dateFuncStr).toLocalDateTime();

		if (targetClazz == null) {
			return dateobj;
		}

		return TypeConverter.convert(dateobj).to(targetClazz);

	}

	@Override
	public String getReturnTypeKey() {
		// The key combines the date-time string with the target class's fully qualified name, so
		// the same string converted to different classes gets different keys.
		return this.getClass().getSimpleName() + "_" + dateFuncStr + "_" + targetClazz.getName();
	}
}
