package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Definition of a DSL enum. The member map goes from the member name to its code, in definition
 * order; YamlReader fills it through getMember.
 */
public class EnumDef implements Serializable {

    private static final long serialVersionUID = -2207311532624951806L;
    /**
     * enum名（namespace#name）
     */
    private String name;
    /**
     * メンバー名 → コード値
     */
    private Map<String, Object> member = Maps.newLinkedHashMap();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Live map, never null.
     */
    public Map<String, Object> getMember() {
        return member;
    }

    /**
     * The class of the member codes: the class they all share, Object.class when they differ, or
     * null when the enum has no member with a non-null code.
     */
    public Class<?> getValueClass() {
        // Codes 1 and 2 give Integer.class; 1 and 1L give Object.class because Integer and Long
        // differ; null codes are skipped.
        Class<?> ret = null;
        for (Object value : member.values()) {
            if (value == null) {
                continue;
            }
            if (ret == null) {
                ret = value.getClass();
            } else if (!ret.equals(value.getClass())) {
                // This returns at the first class that differs, and later members are not checked.
                return Object.class;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
