/*
 * Pairs a condition expression string with the value to return for that condition's result, both
 * given at construction and changeable later.
 */
package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ConditionInfo implements Serializable {

    private static final long serialVersionUID = -3280889856145441718L;
    private String conditonStr;
    private Object returnValue;

    /**
     *
     * @param conditonStr Condition 式の文字列
     * @param returnValue Condition　結果に戻る値
     */
    public ConditionInfo(String conditonStr, Object returnValue) {
        this.conditonStr = conditonStr;
        this.returnValue = returnValue;
    }

    public String getConditonStr() {
        return conditonStr;
    }

    public void setConditonStr(String conditonStr) {
        this.conditonStr = conditonStr;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    /**
     * Unlike the constructor, this setter accepts only a String, so a non-String return value can
     * be given only when constructing.
     */
    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
