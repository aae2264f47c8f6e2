/*
 * Builds an EffectComponent from effect definitions. Each entry's original name is qualified with
 * its namespace and recorded as an alias, and the entry must have an event relation, which is
 * parsed into a MulityEventRelation. Each attribute value is resolved to an Inference using the
 * effector's attribute class. If every value resolves and the annotated target class has a Post
 * method that takes no arguments, a CommonEffector is registered under the effect name. Entries
 * with unknown effector attributes or unresolvable values go to the config's unknown effect map
 * instead.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Post;
import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EffectDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.effector.CommonEffector;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.EffectComponent;
import jp.co.allatia.stateengine.util.DslAnnotationUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class EffectBuilder extends AbstractBuilder<EffectComponent> {

  private DslConfig dslConfig;
  private DslModel dslModel;
  private Map<String, EffectDef> targetMap;

  public EffectBuilder(DslConfig dslConfig, DslModel dslmodel) {
    this.dslConfig = dslConfig;
    this.dslModel = dslmodel;
    this.targetMap = dslConfig.getEffectMap();
  }

  public void setTargetMap(Map<String, EffectDef> targetMap) {
    this.targetMap = targetMap;
  }

  @Override
  protected EffectComponent doBuild() {
    EffectComponent ret = new EffectComponent();

    // The label lets an unresolved attribute in the inner loop abandon the whole entry and move to
    // the next effect.
    l1:
    for (Map.Entry<String, EffectDef> entry : targetMap.entrySet()) {
      String name = entry.getKey();
      EffectDef effectDef = entry.getValue();
      String orinagezname = getOrinalNameWithNameSpace(effectDef.getOrigalName(), dslConfig);
      ret.getAliasMap().put(name, orinagezname);

      if (StringUtils.isNotEmpty(effectDef.getEventRealation())) {
        MulityEventRelation eventRelation = StateEngineConfigBuilder.createMulityEventRelation(
            effectDef.getEventRealation(), dslConfig);
        ret.getMulityEventRelation().put(name, eventRelation);

        // The alias, relation and an empty inference map are stored before the attribute check, so
        // entries later found unknown still leave them in ret.
        ret.getFieldValueInference().put(name, Maps.newHashMap());
        Map<String, AttributeClazz> amap = (Map) this.dslModel.getEffectorComponent().getEffectorAttributeClazzMap().get(orinagezname);
        if (amap == null) {
          dslConfig.getUnknownEffectMap().put(name, effectDef);
          continue;
        }
        for (Map.Entry<String, Object> attentry : effectDef.getAttribute().entrySet()) {
          try {
            ElementParserFactory Factory = new ElementParserFactory(attentry.getValue(), this.dslModel,
                this.dslConfig);
            // The effector's declared attribute class tells the parser what type the value must
            // resolve to.
            Factory.setAttributeClazz(amap.get(attentry.getKey()));
            Factory.execute();
            if (Factory.getInference() == null) {
              dslConfig.getUnknownEffectMap().put(name, effectDef);
              continue l1;
            }
            ((Map) ret.getFieldValueInference().get(name)).put((String)attentry.getKey(),
                (Inference)Factory.getInference());
          } catch (Exception e) {
            // Any parse exception is rethrown with the effect name, the field name and the field
            // value, so the failing definition can be found.
            throw new DslParserException("effect解析失敗：「" + name + "」" +
                "フィールド名前: 「" + (String)attentry.getKey() + "」" +
                "フィールド値：「" + ObjectUtils.toString(attentry.getValue()) + "」", e);
          }
        }

        // Runs only after every attribute has resolved; a failure throws and ends the whole build.
        checkAnnotation(orinagezname, (Map) ret.getFieldValueInference().get(name), name);

        ret.getEffectorMap().put(name,
            new CommonEffector(orinagezname,
                (Class) DslAnnotationUtils.getWithAnnoClass().get(orinagezname), Post.class.getName(),
                (Map) ret.getFieldValueInference().get(name)));
      } else {
        // Every effect must declare an event relation; one without it fails the build.
        throw new DslParserException("watch 対象未定義:「" + entry.getKey() + "」");
      }
    }

    return ret;
  }

  private String getOrinalNameWithNameSpace(String persisterName, DslConfig dslConfig) {
    return DslParserUtils.getDslNameWithSpace(persisterName, dslConfig);
  }

  /**
   * Requires, in this order, that the name maps to an annotated class, that the class has a
   * Post-annotated method, and that this method takes no parameters. The first check that fails
   * throws DslParserException naming the effect.
   */
  private void checkAnnotation(String orinagezname, Map<String, Inference> fieldValue, String name) {

    if (DslAnnotationUtils.getWithAnnoClass().get(orinagezname) == null) {
      throw new DslParserException("effect解析失敗：「" + orinagezname + "」" +
          " アノテーション class見つかりません。" + "解析effect:「" + name + "」");
    }

    if (DslAnnotationUtils.getMethod(orinagezname, Post.class.getName()) == null) {
      throw new DslParserException("effect解析失敗：「" + ((Class) DslAnnotationUtils.getWithAnnoClass().get(orinagezname)).getSimpleName() + "」に　post アノテーションメソッド見つかりません。" +
          "解析effect:「" + name + "」");
    }

    Method method = DslAnnotationUtils.getMethod(orinagezname, Post.class.getName());
    if (method.getParameters().length > 0) {
      throw new DslParserException("effect解析失敗：「" + method.getName() + "」メソッドに引数を設定しないでください。" +
          "解析effect:「" + name + "」");
    }
  }
}
