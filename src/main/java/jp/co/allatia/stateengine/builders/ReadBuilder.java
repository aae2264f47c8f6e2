/*
 * Builds a ReadComponent from Read definitions. For each entry it resolves the original name
 * within the namespace and requires an annotated plugin class for it that implements Fetch. It
 * then records the alias, the event relation and the attribute structure, and parses the
 * method-call text into arguments for that plugin method. An entry whose arguments cannot be
 * resolved yet goes to the DslConfig unknown read maps, and every other entry becomes a
 * CursorRead. A missing event relation, a bad plugin class or bad attributes stop the build with
 * DslParserException.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.builders.element.assist.UnknownElementCache;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.ReadDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.read.CursorRead;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.ReadComponent;
import jp.co.allatia.stateengine.plugin.Fetch;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslAnnotationUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.MethodParameterUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Read Definitionパーサー.
 *
 */
public class ReadBuilder extends AbstractBuilder<ReadComponent> {

    private DslConfig dslConfig;
    private DslModel dslModel;
    private DataTypeUtils utils;
    /**
     * The constructor sets this to the DslConfig read map, and setTargetMap can replace it before
     * build.
     */
    private Map<String, ReadDef> targetMap;

    /**
     * ReadBuilderコンストラクター
     *
     * @param dslConfig DSL設定情報
     */
    public ReadBuilder(DslConfig dslConfig, DslModel dslModel) {
        this.dslConfig = dslConfig;
        this.dslModel = dslModel;
        this.utils = new DataTypeUtils(dslConfig);
        this.targetMap = dslConfig.getReadMap();
    }

    /**
     * @return the targetMap
     */
    public Map<String, ReadDef> getTargetMap() {
        return targetMap;
    }

    /**
     * @param targetMap the targetMap to set
     */
    public void setTargetMap(Map<String, ReadDef> targetMap) {
        this.targetMap = targetMap;
    }

    @Override
    protected ReadComponent doBuild() {

        ReadComponent ret = new ReadComponent();

        for (Map.Entry<String, ReadDef> entry : targetMap.entrySet()) {
            ReadDef readDef = entry.getValue();

            final String name = entry.getKey();

            String orinagezname = getOrinalNameWithNameSpace(readDef.getOrigalName(), this.dslConfig);

            // The alias is stored before any check, so it stays in the result even for entries
            // that are later parked as unknown.
            ret.getAliasMap().put(name, orinagezname);

            // Plugin classes are looked up by the namespaced name, not by the name written in the
            // definition.
            if (DslAnnotationUtils.getWithAnnoClass().get(orinagezname) == null) {
                throw new DslParserException("read解析失敗： read アノテーション class見つかりません。「" + name + "」");
            }

            if (!Fetch.class.isAssignableFrom(DslAnnotationUtils.getWithAnnoClass().get(orinagezname))) {
                throw new DslParserException("readのプラグインは、jp.co.allatia.stateengine.plugin.Fetch をimplementsする必要。「" + name + "」");
            }

            if (StringUtils.isNotEmpty(readDef.getEventRealation())) {

                MulityEventRelation eventRelation = StateEngineConfigBuilder.createMulityEventRelation(readDef.getEventRealation(), dslConfig);
                ret.getMulityEventRelation().put(name, eventRelation);

                ret.getAttributeClazzMap().put(name, Maps.newHashMap());
                Map<String, AttributeAccess> attMap = readDef.getAttribute();

                if (ret.getAttributeClazzMap().get(name) == null) {
                    throw new DslParserException("read解析失敗、AttributeClazzが未定義：「" + name + "」");
                }

                try {
                    for (Map.Entry<String, AttributeAccess> fieldEntry : attMap.entrySet()) {
                        // Each attribute gets an empty AttributeClazz, which structLoop then fills
                        // in place.
                        ret.getAttributeClazzMap().get(name).put(fieldEntry.getKey(), new AttributeClazz());
                        EventComponentBuilder.structLoop(fieldEntry.getValue(), ret.getAttributeClazzMap().get(name).get(fieldEntry.getKey()), this.dslConfig, utils, null);
                    }
                } catch (Exception e) {
                    // The original exception is replaced by one whose message shows the attribute
                    // map as text.
                    throw new DslParserException("read解析失敗：「" + name + "」 詳細: 「" + ObjectUtils.toString(attMap) + "」");
                }

                // The method name is the text before the first "(", so "fetchUser(a, b)" gives
                // "fetchUser". Text without "(" makes substring throw.
                String methodName = readDef.getMethodInfo().substring(0, readDef.getMethodInfo().indexOf("("));
                // The method is found by plugin name and method name, and its parameter types
                // guide how each argument is parsed.
                final Class[] paramTypes = DslAnnotationUtils.getMethod(orinagezname, methodName).getParameterTypes();
                Map<String, String> templateInfo = getTemplateInfo(readDef);

                Inference[] argList = null;
                try {
                    argList = MethodParameterUtils.parserMethodParameter(templateInfo, readDef.getMethodInfo(), this.dslModel, this.dslConfig, paramTypes);
                } catch (DslParserException e) {
                    throw new DslParserException(e.getMessage() + "ため、\t「" + name + "」が定まりません。", e);
                }

                // A null argument list means something is unresolved. The entry is parked with the
                // unknown details, but its alias, event relation and attributes stay in the
                // result.
                if (argList == null) {
                    dslConfig.getUnknownReadMap().put(name, readDef);
                    dslConfig.getUnknownReadMapParserDetail().put(name, UnknownElementCache.getThreadInstance().getUnknown());
                } else {
                    CursorRead curread = new CursorRead(name, DslAnnotationUtils.getWithAnnoClass().get(orinagezname), methodName, argList);
                    ret.getReadMap().put(name, curread);
                }
            } else {
                throw new DslParserException("watch 対象未定義:「" + name + "」");
            }
        }

        return ret;
    }

    private String getOrinalNameWithNameSpace(String persisterName, final DslConfig dslConfig) {
        return DslParserUtils.getDslNameWithSpace(persisterName, dslConfig);
    }

    /**
     * Splits the comma list of template names and trims each one, mapping it to the definition's
     * name. "T, U" gives {T: name, U: name}. The method returns null when no template names are
     * set.
     */
    private Map<String, String> getTemplateInfo(ReadDef def) {

        if (def.getTemplateNames() != null) {
            Map<String, String> ret = Maps.newHashMap();
            String[] templatePameters = def.getTemplateNames().split(",");

            for (String str : templatePameters) {
                ret.put(str.trim(), def.getName());
            }
            return ret;
        }
        return null;
    }
}
