package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An attribute typed "enum(Name)": only the enum's name is known, no members.
 */
public class EnumOnlyName implements Serializable {

    private static final long serialVersionUID = 3376409286183826145L;
    /**
     * enum名
     */
    private String name;

    public EnumOnlyName(String name) {
        // There is no getter, so the name is exposed only through toString.
        this.name = name;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
