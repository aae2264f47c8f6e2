/*
 * Wraps a serializable map from string keys to Rule entries. The map is either created empty or
 * supplied by the caller, and toString prints the fields in multi-line form.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.Rule;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class RuleComponent<C> implements Serializable {
    private static final long serialVersionUID = 4398921578978530492L;

    private Map<String, Rule<C>> ruleMap = Maps.newHashMap();


    public RuleComponent() {
    }

    /**
     * Stores the given map as is, so later changes the caller makes show through getRuleMap; a
     * null argument leaves the field null.
     */
    public RuleComponent(Map<String, Rule<C>> ruleMap) {
        this.ruleMap = ruleMap;
    }

    public Map<String, Rule<C>> getRuleMap() {
        return ruleMap;
    }

    public void setRuleMap(Map<String, Rule<C>> ruleMap) {
        this.ruleMap = ruleMap;
    }

    @Override
    public String toString() {
        // Reflects over this object's fields, so the output embeds the rule map's own toString.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
