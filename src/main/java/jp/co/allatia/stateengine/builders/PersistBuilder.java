/*
 * Builds a PersistComponent from persist definitions, by default those in the DSL config unless
 * setTargetMap replaces them before the build. Each definition is resolved to its namespaced
 * persister name and given an event relation. It is then matched with that persister's attribute
 * classes from the DslModel, and ElementParserFactory turns each field value into an inference. A
 * definition whose attribute classes or field inferences cannot all be found goes into the
 * config's unknown persist map and gets no CommonPersister.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.PersistDef;
import jp.co.allatia.stateengine.model.datom.persister.CommonPersister;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.PersistComponent;
import jp.co.allatia.stateengine.util.DslParserUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * データ永続化のDsl定義 PersistComponentオブジェクトを作る
 */
public class PersistBuilder extends AbstractBuilder<PersistComponent> {

    private DslConfig dslConfig;
    private DslModel dslModel;

    private Map<String, PersistDef> targetMap;

    public Map<String, PersistDef> getTargetMap() {
        return this.targetMap;
    }

    public void setTargetMap(Map<String, PersistDef> targetMap) {
        this.targetMap = targetMap;
    }

    /**
     * Constracter
     *
     * @param dslConfig Dsl設定
     * @param dslmodel Dsl解析結果
     */
    public PersistBuilder(DslConfig dslConfig, DslModel dslmodel) {
        this.dslConfig = dslConfig;
        this.dslModel = dslmodel;
        this.targetMap = dslConfig.getPersistMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PersistComponent doBuild() {
        PersistComponent ret = new PersistComponent();

        // persist定義単位のループ
        for (Entry<String, PersistDef> entry : this.targetMap.entrySet()) {
            String name = entry.getKey();
            PersistDef persistDef = entry.getValue();
            // 名称空間ある、クラス取得、
            String orinagezname = getOrinalNameWithNameSpace(persistDef.getOrigalName(), this.dslConfig);
            // The alias is recorded before any check, so it remains even for definitions that end
            // up unknown.
            ret.getAliasMap().put(name, orinagezname);

            //・persist resource 処理
            if (StringUtils.isNotEmpty(persistDef.getEventRealation())) {
                MulityEventRelation eventRelation = StateEngineConfigBuilder
                        .createMulityEventRelation(persistDef.getEventRealation(), this.dslConfig);
                ret.getMulityEventRelation().put(name, eventRelation);
                // An empty inference map is created up front so each parsed field can be added as
                // it is found.
                ret.getFieldValueInference().put(name, Maps.newHashMap());
                Map<String, AttributeClazz> amap =
                        this.dslModel.getPersisterComponent().getAttributeClazzMap().get(orinagezname);
                // No attribute classes under the namespaced name means the model has no such
                // persister. The definition is parked as unknown, while its alias, relation and
                // empty inference map stay in the result.
                if (amap == null) {
                    // 属性クラス未定義のため unknown に登録
                    this.dslConfig.getUnknownPersistMap().put(name, persistDef);
                } else {
                    // persist の各フィールドを解析して、
                    Set<Boolean> unknownFlg = Sets.newHashSet();

                    // The set acts as a flag: false is added only when a field yields no
                    // inference.
                    for (Entry<String, Object> attentry : persistDef.getAttribute().entrySet()) {
                        try {
                            ElementParserFactory factory = new ElementParserFactory(attentry.getValue(), this.dslModel,
                                    this.dslConfig);

                            // A field name missing from the persister's attributes hands a null
                            // AttributeClazz to the factory.
                            factory.setAttributeClazz(amap.get(attentry.getKey()));
                            factory.execute();
                            if (factory.getInference() != null) {
                                ret.getFieldValueInference().get(name).put(attentry.getKey(), factory.getInference());
                            } else {
                                unknownFlg.add(false);
                                // The first field without an inference ends the loop, so later
                                // fields are not parsed.
                                break;
                            }
                        } catch (Exception e) {
                            throw new DslParserException("persist解析失敗：「" + name + "」フィールド名前: 「"
                                    + attentry.getKey()
                                    + "」 フィールド値：「" + ObjectUtils.toString(attentry.getValue()) + "」", e);
                        }
                    }
                    // On failure the partial inferences are dropped and the definition goes to the
                    // unknown map. Otherwise every field was inferred, and a CommonPersister is
                    // built over the collected map.
                    if (unknownFlg.contains(false)) {
                        this.dslConfig.getUnknownPersistMap().put(name, persistDef);
                        ret.getFieldValueInference().remove(name);
                    } else {
                        ret.getGetPersisterMap().put(name,
                                new CommonPersister(orinagezname, ret.getFieldValueInference().get(name)));
                    }
                }
            } else {
                // A definition without an event relation stops the whole build.
                throw new DslParserException("watch 対象未定義:「" + entry.getKey() + "」");
            }
        }
        return ret;
    }

    private String getOrinalNameWithNameSpace(String persisterName, DslConfig dslConfig) {
        return DslParserUtils.getDslNameWithSpace(persisterName, dslConfig);
    }
}
