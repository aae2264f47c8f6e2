package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Definition of a rule: its conditions in order, the default value and the watched events.
 * A Boolean default makes it a boolean rule; any other default an object rule.
 */
public class RuleDatomDef implements Serializable {

    /**
     * Fixed so serialized definitions still deserialize after compatible changes to this class;
     * change it only when the serialized form breaks.
     */
    private static final long serialVersionUID = 1853064357398612590L;
    /**
     * rule名（namespace#name）
     */
    private String name;
    /**
     * 条件一覧
     */
    private List<ConditionInfo> condition;
    /**
     * デフォルト値
     */
    private Object defaultValue;
    /**
     * イベントの関連付け（watchの括弧内）
     */
    private String eventRealation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ConditionInfo> getCondition() {
        return condition;
    }

    /**
     * The given list is kept, not copied, so later changes by the caller show in this definition.
     */
    public void setCondition(List<ConditionInfo> condition) {
        this.condition = condition;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getEventRealation() {
        return eventRealation;
    }

    public void setEventRealation(String eventRealation) {
        this.eventRealation = eventRealation;
    }

    @Override
    public String toString() {
        // Prints every field, including each condition's own toString, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
