/*
 * Converts the DSL attribute trees of events and type definitions into AttributeClazz trees that
 * describe the Java classes to use. doBuild walks every event's attributes and hands each one to
 * structLoop, which recurses through nested attributes and resolves leaf types via setClass.
 * setClass tries these in order: an inline enum, a named enum, a TypeDef (recursing through
 * createAttributeClazzFromTypeDef or its alias type), then a plain Java type from DataTypeUtils.
 * EffectorBuilder also calls these static methods.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.Definition.EnumOnlyName;
import jp.co.allatia.stateengine.model.Definition.EventDatomDef;
import jp.co.allatia.stateengine.model.Definition.TypeDef;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.EventComponent;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Event に関連する設定を処理する。
 * Event,TypeDefがマージされた後の情報を元に、module設定への抽出。
 */
public class EventComponentBuilder extends AbstractBuilder<EventComponent> {

    private DslConfig dslConfig;
    private DataTypeUtils utils;
    /**
     * Holds the component of the latest doBuild call and is replaced on each build.
     */
    private EventComponent ret;

    public EventComponentBuilder(DslConfig dslConfig) {
        this.dslConfig = dslConfig;
        this.utils = new DataTypeUtils(dslConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EventComponent doBuild() {
        this.ret = new EventComponent();
        // ・Event全体
        for (Entry<String, EventDatomDef> entry : dslConfig.getEventMap().entrySet()) {
            String eventName = entry.getKey();
            try {
                ret.getAttributeClazzMap().put(eventName, Maps.newHashMap());
                Map<String, AttributeAccess> attMap = entry.getValue().getAttribute();
                //・Event単位 1カラムを1周のループ
                for (Entry<String, AttributeAccess> fieldEntry : attMap.entrySet()) {
                    ret.getAttributeClazzMap().get(eventName).put(fieldEntry.getKey(), new AttributeClazz());
                    // The null numeric map makes structLoop resolve every leaf through setClass,
                    // unlike the effector path.
                    structLoop(fieldEntry.getValue(), ret.getAttributeClazzMap().get(eventName).get(fieldEntry.getKey()),
                            dslConfig, utils, null);
                }

            } catch (Exception e) {
                // Any failure in an event is rethrown with the event name and its whole
                // definition, so one bad event stops the build.
                throw new DslParserException("event解析失敗：「" + eventName + "」 詳細: 「" + ObjectUtils.toString(entry.getValue()) + "」", e);
            }
        }
        return ret;
    }

    /**
     * Event, TypeDef,の属性情報Tree(AttributeAccess)を、 java class定義のtree(AttributeClazz)に変換
     * @param attributeClazz 結果を格納するclass情報
     * @param type Event, TypeDef,で指定したtypeの値。
     * @param dslConfig
     * @param utils
     */
    public static void setClass(AttributeClazz attributeClazz, String type, DslConfig dslConfig, DataTypeUtils utils) {
        // Only the part before the first parenthesis picks the kind, so enum(X) is recognised as
        // enum. The later lookups still use the full type string.
        String localType = type.indexOf("(") >= 0 ? type.substring(0, type.indexOf("(")) : type;

        if ("enum".equals(localType)) {
            // An inline enum records only the text inside the brackets and returns. It skips the
            // enum and TypeDef lookups and sets no class.
            EnumOnlyName enumOnlyName = new EnumOnlyName(DslParserUtils.getStrInBrackets(type));
            attributeClazz.setEnumOnlyName(enumOnlyName);
            return;
        }
        EnumDef enumDef = DslParserUtils.getEnumDef(type, dslConfig);
        if (enumDef != null) {
            attributeClazz.setEnumDef(enumDef);
        } else {
            TypeDef typeDef = DslParserUtils.getTypeDef(type, dslConfig);
            if (typeDef != null) {
                // A TypeDef-typed attribute is carried as a Map. Its structure is kept separately
                // in a nested AttributeClazz named after the TypeDef.
                attributeClazz.setClazz(Map.class);
                AttributeClazz typeDefClazz = new AttributeClazz();
                typeDefClazz.setName(typeDef.getName());
                if (MapUtils.isNotEmpty(typeDef.getDetail())) {
                    createAttributeClazzFromTypeDef(typeDef.getDetail(), typeDefClazz, dslConfig, utils);
                } else {
                    // A TypeDef without detail fields acts as an alias. Its own type string is
                    // resolved again through setClass and may itself reach another TypeDef.
                    setClass(typeDefClazz, typeDef.getType(), dslConfig, utils);
                }
                attributeClazz.setTypeDef(typeDefClazz);
            } else {
                // Anything that is neither an enum nor a TypeDef falls back to DataTypeUtils'
                // mapping of the full type string.
                attributeClazz.setClazz(utils.getJavaType(type));
            }
        }
    }

    /**
     * TypeDef用の型変換メソッド
     */
    public static void createAttributeClazzFromTypeDef(Map<String, AttributeAccess> map,
            AttributeClazz typeDefClazz, DslConfig dslConfig, DataTypeUtils utils) {
        for (Entry<String, AttributeAccess> entry : map.entrySet()) {
            // An entry with nested attributes becomes a named node with no class of its own, and
            // its children are built recursively. A leaf gets its class from setClass. Children
            // are appended in the map's iteration order.
            if (MapUtils.isNotEmpty(entry.getValue().getAttributeAccess())) {
                AttributeClazz attributeClazz = new AttributeClazz();
                attributeClazz.setName(entry.getValue().getName());
                typeDefClazz.getAttributeClazz().add(attributeClazz);

                createAttributeClazzFromTypeDef(entry.getValue().getAttributeAccess(), attributeClazz, dslConfig, utils);
            } else {
                AttributeClazz attributeClazz = new AttributeClazz();
                attributeClazz.setName(entry.getValue().getName());
                setClass(attributeClazz, entry.getValue().getType(), dslConfig, utils);
                typeDefClazz.getAttributeClazz().add(attributeClazz);
            }

        }
    }

    /**
     * AttributeAccessAccess データ型からclassへの変換
     * @param attributeAccess Event要素
     * @param attribMap 結果を格納するclass情報
     * @param dslConfig
     * @param utils
     * @param fieldNumberTypeClazzMap
     */
    public static void structLoop(AttributeAccess attributeAccess, AttributeClazz attribMap, DslConfig dslConfig,
            DataTypeUtils utils,
            Map<String, Class<?>> fieldNumberTypeClazzMap) {
        //　Field名称とTypeのペア
        if (StringUtils.isNotEmpty(attributeAccess.getName())) {
            attribMap.setName(attributeAccess.getName());
            attribMap.setDefTypeName(attributeAccess.getType());
            // For a named leaf on the effector path, the class comes only from the numeric map by
            // attribute name and stays unset when absent. Without that map, setClass resolves the
            // DSL type.
            if (MapUtils.isEmpty(attributeAccess.getAttributeAccess())) {
                //　定義済みデータPOJOのクラスへ変換
                if (fieldNumberTypeClazzMap != null) {
                    if (fieldNumberTypeClazzMap.get(attribMap.getName()) != null) {
                        attribMap.setClazz(fieldNumberTypeClazzMap.get(attribMap.getName()));
                    }
                } else {
                    setClass(attribMap, attributeAccess.getType(), dslConfig,
                            utils);
                }
            } else if (MapUtils.isNotEmpty(attributeAccess.getAttributeAccess())) {
                // A node with children is a List when its type is exactly list and a Map for any
                // other type. Its children get no numeric map, so plugin numeric types apply only
                // at the top level.
                if (attributeAccess.getType().equals("list")) {
                    attribMap.setClazz(List.class);
                } else {
                    attribMap.setClazz(Map.class);
                }

                for (Entry<String, AttributeAccess> entry : attributeAccess.getAttributeAccess().entrySet()) {
                    AttributeClazz az = new AttributeClazz();
                    attribMap.getAttributeClazz().add(az);
                    structLoop(entry.getValue(), az, dslConfig, utils, null);
                }
            }
        } else {
            //　名称なしpair、直接Field設定あれば、设置
            AttributeClazz attributeClazz = new AttributeClazz();
            // An unnamed attribute does not fill attribMap itself. It is added as a child node
            // carrying the empty name and its resolved type.
            attribMap.getAttributeClazz().add(attributeClazz);
            attributeClazz.setName(attributeAccess.getName());
            attributeClazz.setDefTypeName(attributeAccess.getType());
            setClass(attributeClazz, attributeAccess.getType(), dslConfig, utils);
        }
    }
}
