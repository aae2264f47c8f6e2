/*
 * Produces a date from a configured expression string: the exact literal "today()" reads today
 * from the current thread's time tag, and any other string is converted to a LocalDate. The result
 * is converted again to the target class when one is given.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

public class DateFuncReference<C> implements Inference<C> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4879349179941695927L;


	private String dateFuncStr;

    private Class<?> targetClazz;

    public DateFuncReference(String dateFuncStr, Class<?> targetClazz) {
        this.dateFuncStr = dateFuncStr;
        this.targetClazz = targetClazz;
    }

	@Override
    public Object execute(C context) {
        Object dateobj = null;
        // 当日
        if (isTodayStr(dateFuncStr)) {
            dateobj = ThreadLocalTimeTag.getThreadInstance().getToday();
        } else {
            dateobj = TypeConverter.convert(dateFuncStr).toLocalDate();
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
		// The key joins class name, expression and target class name, e.g.
		// DateFuncReference_today()_java.util.Date, and writes "null" when no target is set.
		return getClass().getSimpleName() + "_" + dateFuncStr + "_"
				+ (targetClazz == null ? "null" : targetClazz.getName());
	}

	private boolean isTodayStr(String dateFuncStr) {
		return "today()".equals(dateFuncStr);
	}

}
