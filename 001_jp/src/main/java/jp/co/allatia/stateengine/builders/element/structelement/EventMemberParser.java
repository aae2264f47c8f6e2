/*
 * Resolves member paths on event facts, using the event component's attribute map to decide three
 * things: whether a fact is an event, whether its first member exists, and what type the path
 * yields. The map is keyed by fact name, and each entry is a map of that fact's members.
 * MemberParser.parserStructMember drives the work. It calls getFactInference to root the chain,
 * then checkMember to validate the text after the first dot, and finally createReturnType once
 * fieldStr has had its function calls stripped.
 */
package jp.co.allatia.stateengine.builders.element.structelement;

import java.util.Map;

import jp.co.allatia.stateengine.builders.MemberType;
import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.EventReference;
import jp.co.allatia.stateengine.util.DslParserUtils;

/**
 * イベントプロパティ情報を解析します。
 */
public class EventMemberParser extends MemberParser {
    /**
     * EventMemberParserのコンストラクタです。 各メンバーを初期化します。
     *
     * @param factDslName       ファクトDSL名
     * @param inputObject       DSL定義から得た入力オブジェクト
     * @param dslModel          全体の定義情報
     * @param dslConfig         全体の設定情報
     */
    public EventMemberParser(String factDslName, Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(factDslName, inputObject, dslModel, dslConfig);
    }
    
    @Override
    protected Inference getFactInference(String dslName) {
        // Only a fact with an entry in the attribute map is rooted as an EventReference; null
        // makes parserStructMember stop with no inference.
        if (dslModel.getEventComponent().getAttributeClazzMap().containsKey(factDslName)) {
            return new EventReference(dslName);
        }
        return null;
    }
    
    @Override
    protected void createReturnType() {
        MemberType memberType = ElementParserFactory.getStructMemberType(factDslName, fieldStr,
                (Map) dslModel.getEventComponent().getAttributeClazzMap().get(factDslName));
        if (memberType.getAttributeClazz() != null && memberType.getAttributeClazz().getEnumDef() != null) {
            enumName = DslParserUtils.getWithoutNamespaceName(memberType.getAttributeClazz().getEnumDef().getName());
        }
        // A type already set by a function segment in the chain is kept; only a plain member path,
        // which leaves it null, takes its type from the member definition.
        if (returnType == null) {
            returnType = ElementParserFactory.getClazzFromMemberType(memberType);
        }
    }
    
    @Override
    protected boolean checkMember(String fieldStr) {
        String[] fields = fieldStr.split("[\\?!/\\.,]+(?=[^\\)]*(\\(|$))");
        // Facts without a map entry pass unchecked; for mapped facts the first segment, e.g. items
        // from items.count(), must be a key of that fact's member map, or parserStructMember
        // throws.
        if (dslModel.getEventComponent().getAttributeClazzMap().containsKey(factDslName)
                && !((Map) dslModel.getEventComponent().getAttributeClazzMap().get(factDslName)).containsKey(fields[0])) {
            return false;
        }
        return true;
    }
    
}
