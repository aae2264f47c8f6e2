/*
 * Formats a pattern string with MessageFormat after turning each argument into a string. This way
 * numbers, dates and times appear in fixed forms instead of MessageFormat's locale-based number
 * and date formatting. The pattern and the argument list are each evaluated from their own
 * inference.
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
 * 文字列をフォーマットする。
<PRE>
	{format('{0}年{1}月{2}日',2014,10,10)} = "2014年10月10日"
</PRE>
 *
*/
public class FormatReference<C> implements Inference<C> {

	private static final long serialVersionUID = 6308310653748084555L;

	private Inference<C> referecnce;

	private ListReference<C> parameter;

	public FormatReference(Inference<C> referecnce, ListReference<C> parameter) {

		this.referecnce = referecnce;
		this.parameter = parameter;

	}

	/**
	 * 文字列をフォーマットする。
<PRE>
	{format('{0}年{1}月{2}日',2014,10,10)} = "2014年10月10日"
</PRE>
	 */
	@Override
	public Object execute(C context) {
		// 文字列をフォーマットする。

		String value = (String) referecnce.execute(context);

		List appObj = (List) parameter.execute(context);

		// A null pattern becomes an empty string. Because arguments are already strings, 2014
		// prints as 2014 rather than MessageFormat's grouped 2,014.
		String ret = MessageFormat.format(ObjectUtils.toString(value), toString(appObj));

		return ret;
	}

	@Override
	public String getReturnTypeKey() {
		// The key combines the pattern's key and the parameter list's key.
		return this.getClass().getSimpleName() + "_" + referecnce.getReturnTypeKey() + "_"
				+ parameter.getReturnTypeKey();
	}

	/**
	 * Maps each argument by its type. Numbers use toString, Date uses the thread's
	 * DateFormatUtils, LocalDate becomes yyyy/MM/dd and LocalDateTime becomes yyyy/MM/dd HH:mm:ss.
	 * Anything else goes through ObjectUtils.toString, so null becomes empty.
	 */
	private Object[] toString(List appObj) {

		// The array is sized to the list and i advances once per element, so argument {n} matches
		// list position n.
		Object[] ret = new Object[appObj.size()];

		int i = 0;

		for (Object obj : appObj) {

			if (obj instanceof Number) {
				ret[i] = ObjectUtils.toString(obj);
			} else if (obj instanceof Date) {
				ret[i] = DateFormatUtils.getThreadInstance().formatDate((Date) obj);
			} else if (obj instanceof LocalDate) {
				ret[i] = LocalDateUtils.getLocalDateAsString((LocalDate) obj, "yyyy/MM/dd");
			} else if (obj instanceof LocalDateTime) {
				ret[i] = LocalDateUtils.getLocalDateTimeAsString((LocalDateTime) obj, "yyyy/MM/dd HH:mm:ss");
			} else if (obj instanceof String) {
				ret[i] = (String) obj;
			} else {
				ret[i] = ObjectUtils.toString(obj);
			}

			i++;
		}

		return ret;
	}
}
