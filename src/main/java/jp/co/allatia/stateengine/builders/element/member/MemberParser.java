/*
 * Resolves one member access in a dotted DSL expression by wrapping the parent inference in a
 * member reference, and also in a list index reference when the member carries an index.
 * createReturnType then finds the member's attribute type. It decides which kind of fact the first
 * segment names (variant, event, persister, read or BigQuery read) and walks that fact's attribute
 * tree along the dotted segments of orinalStr.
 */
package jp.co.allatia.stateengine.builders.element.member;

import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.EventElementParser;
import jp.co.allatia.stateengine.builders.element.PersisterElementParser;
import jp.co.allatia.stateengine.builders.element.ReadBigQueryElementParser;
import jp.co.allatia.stateengine.builders.element.ReadElementParser;
import jp.co.allatia.stateengine.builders.element.VariantElementParser;
import jp.co.allatia.stateengine.builders.element.assist.InferenceTypeCache;
import jp.co.allatia.stateengine.builders.element.method.MethodParser;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.ReadBigQuery;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListIndexReference;
import jp.co.allatia.stateengine.model.reference.MemberReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * メンバーオブジェクトを解析する。
 *
 */
public class MemberParser extends MethodParser {

    public MemberParser(
            String fieldOrMethod,
            Inference ret,
            String orinalStr,
            DslModel dslModel,
            DslConfig dslConfig,
            int index) {
        super(fieldOrMethod, ret, orinalStr, dslModel, dslConfig, index);
    }

    /**
     * 解析
     */
    @Override
    public void parser() {
        // The member reference is built first so that a list index applies to the member's value
        // rather than to the parent.
        ret = new MemberReference(ret, fieldOrMethod);
        if (getListIndexFromStr(fieldOrMethod) != -1) {
            ret = new ListIndexReference(ret, getListIndexFromStr(fieldOrMethod));
        }

        createReturnType();

    }

    /** []内のリストインデックスを取得する。無い場合は-1 */
    public static int getListIndexFromStr(String str) {
        // When LIST_INDEX finds a match, the number is the text between the first [ and the first
        // ], so items[2] gives 2. Non-integer text there makes Integer.valueOf throw
        // NumberFormatException.
        if (ElementParserFactory.LIST_INDEX.matcher(str).find())
            return Integer.valueOf(str.substring(str.indexOf("[") + 1, str.indexOf("]")));
        return -1;
    }

    /**
     * Walks clazz's children along segments 1 to index of orinalStr and returns the class reached
     * at depth index, or null if that depth is never reached or index is below 1. A segment with
     * no matching child leaves clazz in place, and the next segment is tried at the same level.
     * Example: v.a.b with index 2 moves to child a, then to a's child b, and returns b.
     */
    protected AttributeClazz getAttributeClazz(AttributeClazz clazz, int index) {
        String[] strs = DslStringUtils.splitDot(orinalStr);
        boolean hasflg = false;
        for (int i = 1; clazz != null && i <= index && !hasflg; i++) {
            String memname = strs[i];
            for (AttributeClazz child : clazz.getAttributeClazz()) {
                if (!StringUtils.equals(child.getName(), memname)) {
                    continue;
                }
                clazz = child;
                if (i == index) {
                    hasflg = true;
                    break;
                }
            }
        }
        return hasflg ? clazz : null;
    }

    protected void createReturnType() {
        // The first segment, with any list index stripped, becomes the full DSL name that keys
        // every component map below.
        String factDslName = DslParserUtils.getDslNameWithSpace(getFactDslName(orinalStr), dslConfig);

        Map<String, AttributeClazz> fieldMap = null;
        // The kinds are tested in this order, and the first match decides where the field types
        // come from.
        if (VariantElementParser.isVariant(factDslName, dslConfig)) {
            fieldMap = (Map) dslModel.getVariantComponent().getStructAttributeClazzMap().get(factDslName);
            // A variant without a struct entry takes its type from the type cache. For a map type,
            // only the direct children are searched for fieldOrMethod; if none match, the nested
            // path is walked with getAttributeClazz.
            if (fieldMap == null) {
                AttributeClazz variantType = (AttributeClazz) InferenceTypeCache.getThreadInstance().getMap()
                        .get(((Variant) dslModel.getVariantComponent().getVariantMap().get(factDslName))
                                .getReturnTypeKey());
                if (StringUtils.equals("map", variantType.getDefTypeName())) {
                    for (Object element : variantType.getAttributeClazz()) {
                        AttributeClazz child = (AttributeClazz) element;
                        if (StringUtils.equals(child.getName(), fieldOrMethod)) {
                            returnType = child;
                            break;
                        }
                    }
                }
                if (returnType == null)
                    returnType = getAttributeClazz(variantType, index);
            }
        } else if (EventElementParser.isEvent(factDslName, dslConfig)) {
            fieldMap = (Map) dslModel.getEventComponent().getAttributeClazzMap().get(factDslName);
        } else if (PersisterElementParser.isPersister(factDslName, dslConfig)) {
            fieldMap = (Map) dslModel.getPersisterComponent().getAttributeClazzMap().get(factDslName);
        } else if (ReadElementParser.isRead(factDslName, dslConfig)) {
            fieldMap = (Map) dslModel.getReadComponent().getAttributeClazzMap().get(factDslName);
        } else if (ReadBigQueryElementParser.isReadBigQuery(factDslName, dslConfig)) {
            fieldMap = ((ReadBigQuery) dslModel.getReadBigQueryComponent().getReadBigQueryMap().get(factDslName))
                    .getSelectItem();
        }

        // With no field map, as for a cached variant type or an unknown fact, returnType keeps
        // whatever was set above.
        if (fieldMap != null) {
            String[] fields = DslStringUtils.splitDot(orinalStr);
            AttributeClazz result = null;
            AttributeClazz current = null;
            // Segment 0 is the fact name, so the search starts at 1. Each later step looks at
            // current's children and moves current down to the child named by that segment.
            search: for (int i = 1; i < fields.length; i++) {
                // Example: for order.customer.name with fieldOrMethod name, segment 1 sets current
                // to the customer entry, and at segment 2 customer's child named name becomes
                // result.
                if (i == 1) {
                    current = fieldMap.get(fields[i]);
                    if (StringUtils.equals(fields[i], fieldOrMethod)) {
                        result = current;
                        break;
                    }
                } else {
                    if (current.getName().equals(fieldOrMethod)) {
                        result = current;
                        break;
                    }

                    // A leaf keeps current unchanged, so the next segment is checked against the
                    // same class.
                    if (current.getAttributeClazz() == null)
                        continue;

                    for (Object element : current.getAttributeClazz()) {
                        AttributeClazz child = (AttributeClazz) element;
                        if (fieldOrMethod.equals(child.getName())) {
                            result = child;
                            break search;
                        }
                        if (fields[i].equals(child.getName())) {
                            current = child;
                            continue search;
                        }
                    }
                }
            }
            // A result carrying an enum definition also records the enum's name without its
            // namespace.
            if (result != null && result.getEnumDef() != null) {
                enumName = DslParserUtils.getWithoutNamespaceName(result.getEnumDef().getName());
            }

            // This is assigned even when result is null, so a name not found in the map leaves
            // returnType null.
            returnType = result;
        }

    }

    /**
     * Returns the first dot segment with any list index removed, so a first segment items[0] gives
     * items.
     */
    public String getFactDslName(String str) {
        str = DslStringUtils.splitDot(str)[0];
        if (ElementParserFactory.LIST_INDEX.matcher(str).find()) {
            str = str.substring(0, str.indexOf("["));
        }
        return str;
    }
}
