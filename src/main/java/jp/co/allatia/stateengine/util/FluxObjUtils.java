package jp.co.allatia.stateengine.util;

import java.util.Date;

import org.apache.commons.lang.ObjectUtils;

/**
 * String conversion that renders Date values through the thread's date formatter.
 */
public class FluxObjUtils {
    private FluxObjUtils() {
    }
    /**
     * 获取以字串的形式表示指定的对象类型值。Date 类型按日期格式转换。
     * <pre>
     * ObjectUtils.toString(null)         = ""
     * ObjectUtils.toString("")           = ""
     * ObjectUtils.toString("bat")        = "bat"
     * ObjectUtils.toString(Boolean.TRUE) = "true"
     * ObjectUtils.toString([1, 2, 3])    = "[1, 2, 3]"
     * </pre>
     * 
     * @param obj 要转换成文字列的对象
     * @return 获取以字串的形式表示指定的对象类型值。
     */
    public static String toString(Object obj) {
        // Checked before ObjectUtils, because that would use Date.toString and ignore the
        // formatter.
        if(obj instanceof Date) {
            return DateFormatUtils.getThreadInstance().formatDate_06((Date)obj);
        }
        return ObjectUtils.toString(obj);
    }
    
}
