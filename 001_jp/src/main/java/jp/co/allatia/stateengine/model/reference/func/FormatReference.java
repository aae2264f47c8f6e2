/*
 * Builds a string by evaluating a pattern expression and a list expression, then filling the
 * pattern's placeholders with MessageFormat. Every list element is turned into a String first, so
 * MessageFormat inserts text as-is instead of applying its own number or date formatting.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.util.DateFormatUtils;
import jp.co.allatia.stateengine.util.LocalDateUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * Formatable
 */
public class FormatReference<C> implements Inference<C> {
	private static final long serialVersionUID = 6308310653748084555L;

	private Inference<C> referecnce;

	private ListReference<C> parameter;

	public FormatReference(Inference<C> referecnce, ListReference<C> parameter) {
		this.referecnce = referecnce;
		this.parameter = parameter;
	}

	@Override
	public Object execute(C context) {
		String value = (String) referecnce.execute(context);
		List appObj = (List) parameter.execute(context);
		// A null pattern becomes "" through ObjectUtils.toString, and MessageFormat treats single
		// quotes in the pattern as quoting, so a lone apostrophe disappears from the output.
		String ret = MessageFormat.format(ObjectUtils.toString(value), toString(appObj));
		return ret;
	}
	
	@Override
	public String getReturnTypeKey() {
		return getClass().getSimpleName() + "_" + referecnce.getReturnTypeKey()
				+ "_" + parameter.getReturnTypeKey();
	}

	private Object[] toString(List appObj) {
		Object[] ret = new Object[appObj.size()];
		int i = 0;
		for (Object obj : appObj) {
			// Turning numbers into strings here keeps 1234 as "1234"; passed as a Number,
			// MessageFormat would apply locale grouping such as "1,234".
			if (obj instanceof Number) {
				ret[i] = ObjectUtils.toString(obj);
			} else if (obj instanceof Date) {
				ret[i] = DateFormatUtils.getThreadInstance().formatDate((Date)obj);
			} else if (obj instanceof LocalDate) {
				ret[i] = LocalDateUtils.getLocalDateAsString((LocalDate)obj, "yyyyMMdd");
			} else if (obj instanceof LocalDateTime) {
				ret[i] = LocalDateUtils.getLocalDateTimeAsString((LocalDateTime)obj, "yyyy/MM/dd HH:mm:ss");
			} else if (obj instanceof String) {
				ret[i] = (String)obj;
			} else {
				// Any other element, including null, goes through ObjectUtils.toString, which
				// yields "" for null.
				ret[i] = ObjectUtils.toString(obj);
			}
			i++;
		}
		return ret;
	}

}
