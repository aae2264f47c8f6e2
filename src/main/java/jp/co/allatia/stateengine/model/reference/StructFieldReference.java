/*
 * Evaluates a wrapped inference that yields a map-valued fact, and when that map is null or empty
 * returns a new default structure built from the attribute definitions registered under the
 * inference's id. Those definitions come from the thread's DSL model, looked up first among
 * persister attribute classes, then among variant struct attribute classes. init walks each
 * definition recursively. Maps and lists are rebuilt from child attributes, numbers become zero
 * and strings become empty, while enums and unknown types become null, and type definitions are
 * followed to their target.
 */
package jp.co.allatia.stateengine.model.reference;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

import org.apache.commons.collections.MapUtils;

/**
 *  fact構造フィールドの値を参照します.
 */
public class StructFieldReference implements Inference<CallContext<Object>> {

  private static final long serialVersionUID = 8966690976802656014L;

  protected Inference<CallContext<Object>> inference;

  public StructFieldReference(Inference<CallContext<Object>> inference) {
    this.inference = inference;
  }

  @Override
  public Object execute(final CallContext<Object> context) {
    // The result is cast to a map; a null result counts as empty below and triggers default
    // construction.
    Map<String, Object> factValue = (Map<String, Object>) inference.execute(context);
    if (MapUtils.isEmpty(factValue)) {
      factValue = initialWhenEmpty(factValue, inference.getId());
    }
    return factValue;
  }

  /**
   * 空の構造情報を初期化する.
   * @param factValue java構造
   * @param id stateDef Id
   * @return 構造体
   */
  private Map<String, Object> initialWhenEmpty(Map<String, Object> factValue, String id) {
    if (MapUtils.isEmpty(factValue)) {
      Map<String, AttributeClazz> attributeClazzMap = null;
      // Persister definitions take precedence: the variant map is consulted only when the
      // persister map has no entry for this id.
      if (ThreadLocalDslModel.getThreadInstance().getDsl().getPersisterComponent().getAttributeClazzMap().containsKey(id)) {
        attributeClazzMap = (Map) ThreadLocalDslModel.getThreadInstance().getDsl().getPersisterComponent().getAttributeClazzMap().get(id);
      } else if (ThreadLocalDslModel.getThreadInstance().getDsl().getVariantComponent().getStructAttributeClazzMap().containsKey(id)) {
        attributeClazzMap = (Map) ThreadLocalDslModel.getThreadInstance().getDsl().getVariantComponent().getStructAttributeClazzMap().get(id);
      }
      // The empty map passed in is left untouched; a fresh map is returned instead.
      Map<String, Object> ret = Maps.newHashMap();
      for (Map.Entry<String, AttributeClazz> entry : attributeClazzMap.entrySet()) {
        ret.put(entry.getKey(), init(entry.getValue()));
      }
      return ret;
    } else {
      return factValue;
    }
  }

  /**
   * attributeClazzづつ初期化
   * @param attributeClazz 属性
   * @return 初期化された値
   */
  private Object init(AttributeClazz attributeClazz) {
    // Checks run in this order, so a Map or List class wins over any enum or type definition on
    // the same attribute.
    if (Map.class.equals(attributeClazz.getClazz())) {
      Map<String, Object> ret = Maps.newHashMap();
      for (AttributeClazz child : attributeClazz.getAttributeClazz()) {
        // Nested children are keyed by their own attribute name, so two children with the same
        // name leave only the last one.
        ret.put(child.getName(), init(child));
      }
      return ret;
    } else if (List.class.equals(attributeClazz.getClazz())) {
      List<Object> list = Lists.newArrayList();
      // A List gets one initialized element per child attribute, in definition order.
      for (AttributeClazz child : attributeClazz.getAttributeClazz()) {
        list.add(init(child));
      }
      return list;
    } else if (Number.class.isAssignableFrom(attributeClazz.getClazz())) {
      // Any Number subtype, for example Long or Double, defaults to an Integer zero rather than a
      // value of its own type.
      return new Integer(0);
    } else if (String.class.equals(attributeClazz.getClazz())) {
      return "";
    } else if (attributeClazz.getEnumDef() != null) {
      // Enum attributes get no default value.
      return null;
    } else if (attributeClazz.getTypeDef() != null) {
      // Defaults come from the referenced definition, so a type defined as String yields an empty
      // string.
      return init(attributeClazz.getTypeDef());
    } else {
      return null;
    }
  }
}
