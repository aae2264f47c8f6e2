/*
 * Builds a DatomComponent from the datom definitions in targetMap, which defaults to the config's
 * datom map. For each datom key it looks up the service-annotated class and then sorts each method
 * definition. Relation expressions become MulityEventRelation entries that map to the method name;
 * plain comma-separated argument lists become Operation objects whose arguments createArgs
 * resolves. A datom with no resulting operations gets default get, delete and post operations, and
 * its comma-separated persist states are collected as well.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.DatomDef;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.parserResult.DatomComponent;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DslAnnotationUtils;

public class DatomComponentBuilder extends AbstractBuilder<DatomComponent> {

  private DslConfig dslConfig;
  private DslModel dslmodel;
  /**
   * Can be replaced with setTargetMap before building; the result maps are still sized from the
   * config's datom map.
   */
  private Map<String, DatomDef> targetMap;

  public DatomComponentBuilder(DslConfig dslConfig, DslModel dslmodel) {
    this.dslConfig = dslConfig;
    this.dslmodel = dslmodel;
    this.targetMap = dslConfig.getDatomMap();
  }

  public Map<String, DatomDef> getTargetMap() {
    return targetMap;
  }

  public void setTargetMap(Map<String, DatomDef> targetMap) {
    this.targetMap = targetMap;
  }

  @Override
  protected DatomComponent doBuild() {

    DatomComponent ret = new DatomComponent();

    Map<String, Map<String, Operation>> serviceMethodMap = Maps.newHashMapWithExpectedSize(
        this.dslConfig.getDatomMap().size());
    Map<String, Map<MulityEventRelation, String>> eventRelationMethod = Maps.newHashMapWithExpectedSize(
        this.dslConfig.getDatomMap().size());
    Map<String, String[]> persistState = Maps.newHashMap();

    targetMap.forEach((k, v) -> {

      serviceMethodMap.put(k, Maps.newHashMap());
      eventRelationMethod.put(k, Maps.newHashMap());

      Class<?> clazz = (Class<?>) DslAnnotationUtils.getWithServiceAnnoClass().get(k);
      v.getMethodDefineInfo().forEach((methodDslName, para) -> {

        // para is the method's definition text; its first comma-separated token is checked below
        // as a possible Event class name.
        String[] str1 = para.split(",");
        // By Java precedence, text containing &&, or containing both || and " as ", or whose first
        // token names an Event subclass, is treated as an event relation; a match only at index 0
        // does not count.
        if (para.indexOf("&&") > 0 ||
            para.indexOf("||") > 0 && para.indexOf(" as ") > 0 ||
            (DslAnnotationUtils.getWithAnnoClass().get(str1[0]) != null &&
                Event.class.isAssignableFrom((Class<?>) DslAnnotationUtils.getWithAnnoClass().get(str1[0])))) {
          MulityEventRelation eventRelation = StateEngineConfigBuilder.createMulityEventRelation(
              para, dslConfig);
          eventRelationMethod.get(k).put(eventRelation, methodDslName);

        } else {

          Inference[] ins = createArgs(k, Arrays.asList(str1));
          // One unresolved argument records the whole datom as unknown, and the return skips only
          // this method; the forEach moves on to the next one.
          if (ins == null) {
            dslConfig.getUnknownDatomMethodMap().put(k, v);
            return;
          }

          // Operation ids take the form key_SimpleClassName, for example user_UserService.
          serviceMethodMap.get(k)
              .put(methodDslName, new Operation(k + "_" + clazz.getSimpleName(), clazz, methodDslName, ins, null));
        }
      });

      // Checks the operations of k; with none defined, default get/delete/post operations are added.
      if (serviceMethodMap.get(k).isEmpty()) {

        // Default get and delete each take the name of the id attribute as their only argument.
        serviceMethodMap.get(k).put("get",
            new Operation(k + "_" + clazz.getSimpleName(), clazz, "get", createArgs(
                k, Lists.newArrayList(((AttributeAccess) v.getAttribute().get("id")).getName())), null));
        serviceMethodMap.get(k)
            .put("delete",
                new Operation(k + "_" + clazz.getSimpleName(), clazz, "delete",
                    createArgs(k, Lists.newArrayList(((AttributeAccess) v.getAttribute().get("id")).getName())), null));
        serviceMethodMap.get(k)
            .put("post",
                new Operation(k + "_" + clazz.getSimpleName(),
                    clazz, "post", createArgs(k, Lists.newArrayList(v.getAttribute().keySet())),
                    null));

        List<String> list = Lists.newArrayList(((AttributeAccess) v.getAttribute().get("id")).getName());
        for (String str : v.getAttribute().keySet()) {
          list.add(str);
        }
        serviceMethodMap.get(k)
            .put("post",
                new Operation(k + "_" + clazz.getSimpleName(),
                    clazz, "post", createArgs(k, list),
                    null));
      }

      // A persist state such as "a,b" is stored as the array [a, b].
      if (v.getPersistState() != null) {
        persistState.put(k, v.getPersistState().split(","));
      }
    });

    ret.setServiceMethodMap(serviceMethodMap);
    ret.setEventRelationMethod(eventRelationMethod);
    ret.setPersistState(persistState);
    return ret;
  }

  /**
   * Resolves each name to an Inference in list order. The first unresolved name makes the result
   * null, so callers get either all arguments or none; an empty list gives an empty array.
   */
  private Inference<CallContext<Object>>[] createArgs(String clazzdslName, List<String> paralist) {
    List<Inference<CallContext<Object>>> ret = Lists.newArrayListWithExpectedSize(paralist.size());
    for (String para : paralist) {
      ElementParserFactory inferenceStrPaser = new ElementParserFactory(para, this.dslmodel,
          this.dslConfig);
      inferenceStrPaser.execute();
      Inference f = inferenceStrPaser.getInference();
      if (f == null) {
        return null;
      }
      ret.add(f);
    }
    return ret.toArray(new Inference[0]);
  }
}
