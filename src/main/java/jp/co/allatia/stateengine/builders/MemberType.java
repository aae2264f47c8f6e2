/*
 * Pairs a subMemberStr string with an AttributeClazz; both are set once by the constructor and
 * only read afterwards, since no setters exist.
 */
package jp.co.allatia.stateengine.builders;

import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

public class MemberType {
    private String subMemberStr;
    private AttributeClazz attributeClazz;

    /**
     * Both arguments are stored as given, nulls included.
     */
    public MemberType(String subMemberStr, AttributeClazz attributeClazz) {
        this.subMemberStr = subMemberStr;
        this.attributeClazz = attributeClazz;
    }

    public String getSubMemberStr() {
        return subMemberStr;
    }

    public AttributeClazz getAttributeClazz() {
        return attributeClazz;
    }
}
