/*
 * Produces a date-time from a configured expression string: the exact literal "now()" takes the
 * current time from the thread's time tag, and any other string goes through TypeConverter to a
 * LocalDateTime. The value is then converted to the target class when one is given.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

public class DateTimeFuncReference<C> implements Inference<C> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4879349179941695927L;


	private String dateTimeFuncStr;

    private Class<?> targetClazz;

    public DateTimeFuncReference(String dateTimeFuncStr, Class<?> targetClazz) {
        this.dateTimeFuncStr = dateTimeFuncStr;
        this.targetClazz = targetClazz;
    }

	@Override
    public Object execute(C context) {
        Object dateobj = null;
        // 現在日時
        if (isNowStr(dateTimeFuncStr)) {
            dateobj = ThreadLocalTimeTag.getThreadInstance().getNow();
        } else {
            dateobj = TypeConverter.convert(dateTimeFuncStr).toLocalDateTime();
        }
        // Conversion runs only when a target class is set and the value's runtime class is not
        // exactly that class, so a subclass of the target is still converted.
        if (targetClazz != null && !dateobj.getClass().equals(targetClazz)) {
           return TypeConverter.convert(dateobj).to(targetClazz);
        }
        return dateobj;
	}
	
	@Override
	public String getReturnTypeKey() {
		// Concatenating a null target prints "null", so the key has the same shape as the date
		// variant's, e.g. DateTimeFuncReference_now()_null.
		return getClass().getSimpleName() + "_" + dateTimeFuncStr + "_"
				+ (targetClazz != null ? targetClazz.getName() : null);
	}

	private boolean isNowStr(String dateTimeFuncStr) {
		return "now()".equals(dateTimeFuncStr);
	}

}
