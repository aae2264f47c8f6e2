/*
 * Builds an EffectorComponent that maps each effector name in the DSL config to one AttributeClazz
 * tree per declared attribute. It first checks each attribute's DSL type against the field type of
 * the Java plugin and collects the numeric field types. EventComponentBuilder.structLoop then uses
 * those collected types in place of DSL type resolution for top-level leaf attributes.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EffectorDef;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.EffectorComponent;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslAnnotationUtils;
import jp.co.allatia.stateengine.util.NumberUtils;

import org.apache.commons.lang.ObjectUtils;

public class EffectorBuilder extends AbstractBuilder<EffectorComponent> {

    private DslConfig dslConfig;
    private DslModel dslmodel;
    private DataTypeUtils utils;

    public EffectorBuilder(DslConfig dslConfig, DslModel dslmodel) {
        this.dslConfig = dslConfig;
        this.dslmodel = dslmodel;
        this.utils = new DataTypeUtils(dslConfig);
    }

    @Override
    protected EffectorComponent doBuild() {

        EffectorComponent ret = new EffectorComponent();
        for (Entry<String, EffectorDef> entry : dslConfig.getEffectorMap().entrySet()) {
            String name = entry.getKey();
            EffectorDef effectorDef = entry.getValue();

            // A fresh per-effector map is registered before conversion, so the loop below can look
            // it up by name and fill it in place.
            ret.getEffectorAttributeClazzMap().put(name, Maps.newHashMap());

            Map<String, AttributeAccess> attMap = effectorDef.getAttribute();

            if (ret.getEffectorAttributeClazzMap().get(name) == null) {
                throw new DslParserException("effector解析失敗、AttributeClazzが未定義：「" + name + "」");
            }
            // EffectorのNumber型のAttributeは、POJO型をを取得する
            Map<String, Class<?>> fieldNumberTypeClazzMap = getDeclareField4NumberType(name, attMap);
            // The type check and numeric lookup run outside this try, so a type mismatch surfaces
            // as its own DslParserException and is not wrapped with the attribute dump below.
            try {
                for (Entry<String, AttributeAccess> fieldEntry : attMap.entrySet()) {
                    // Each attribute gets an empty AttributeClazz that structLoop then fills.
                    // Passing the numeric map makes a top-level leaf take its class only from the
                    // plugin field: an Integer field named count gets Integer.class, while a
                    // non-numeric leaf gets no class from structLoop.
                    ret.getEffectorAttributeClazzMap().get(name).put(fieldEntry.getKey(), new AttributeClazz());
                    EventComponentBuilder.structLoop(fieldEntry.getValue(),
                            ret.getEffectorAttributeClazzMap().get(name).get(fieldEntry.getKey()),
                            dslConfig, utils, fieldNumberTypeClazzMap);
                }
            } catch (Exception e) {
                throw new DslParserException("effector解析失敗：「" + name + "」 詳細: 「" + ObjectUtils.toString(attMap) + "」", e);
            }
        }
        return ret;
    }

    /**
     * Returns a map from attribute name to plugin field type, holding numeric fields only. It
     * fails on the first attribute whose DSL type disagrees with its plugin field.
     */
    private Map<String, Class<?>> getDeclareField4NumberType(String name, Map<String, AttributeAccess> attMap) {
        Map<String, Class<?>> ret = Maps.newHashMap();
        for (Entry<String, AttributeAccess> entry : attMap.entrySet()) {
            Class<?> fieldTypeClazz = DslAnnotationUtils.getField(name, entry.getKey()).getType();
            // DSLの型とJavaプラグインのフィールド型の整合性チェック
            if (DataTypeUtils.CheckFieldType4Effector(entry.getValue().getType(), fieldTypeClazz)) {
                // A true result from CheckFieldType4Effector means the DSL type and the plugin
                // field type disagree, so the build stops here.
                throw new DslParserException("「" + name + "」の属性「" + entry.getKey() + "」の型において、"
                        + "DSL「" + entry.getValue().getType() + "」とJavaプラグイン「" + fieldTypeClazz.getSimpleName()
                        + "」合わないです。");
            }

            // Boxed numbers such as Long and primitive number classes such as int are kept. Other
            // field types are checked but not recorded.
            if (Number.class.isAssignableFrom(fieldTypeClazz) || NumberUtils.isPrimitiveNumberClazz(fieldTypeClazz)) {
                ret.put(entry.getKey(), fieldTypeClazz);
            }
        }
        return ret;
    }

}
