/*
 * Turns the configuration's collect definitions into a CollectComponent. For each named definition
 * it records an alias to the namespaced original name and parses its event relation through
 * StateEngineConfigBuilder. It then either stores a Collect built from a key and a value, or files
 * the definition in the config's unknown collect map. A definition with an empty event relation
 * aborts the whole build with a DslParserException.
 */
package jp.co.allatia.stateengine.builders;

import java.util.Map;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.CollectDef;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.datom.collect.Collect;
import jp.co.allatia.stateengine.model.datom.collect.CollectKey;
import jp.co.allatia.stateengine.model.datom.collect.CollectValue;
import jp.co.allatia.stateengine.model.parserResult.CollectComponent;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;

import org.apache.commons.lang.StringUtils;

public class CollectBuilder extends AbstractBuilder<CollectComponent> {

  private DslConfig dslConfig;
  private DslModel dslModel;
  private DataTypeUtils utils;
  private Map<String, CollectDef> targetMap;

  public CollectBuilder(DslConfig dslConfig, DslModel dslModel) {
    this.dslConfig=dslConfig;
    this.dslModel=dslModel;
    this.utils=new DataTypeUtils(dslConfig);
    // Targets default to the config's collect map; setTargetMap can replace them, and doBuild
    // reads whatever is set when build() runs.
    this.targetMap=dslConfig.getCollectMap();
  }

  public Map<String, CollectDef> getTargetMap() {
    return targetMap;
  }

  public void setTargetMap(Map<String, CollectDef> targetMap) {
    this.targetMap = targetMap;
  }

  @Override
  protected CollectComponent doBuild() {
    CollectComponent ret=new CollectComponent();

    for (Map.Entry<String, CollectDef> entry : targetMap.entrySet()) {

      CollectDef collectDef=entry.getValue();
      String name=entry.getKey();

      String orinagezname=getOrinalNameWithNameSpace(collectDef.getOrigalName(),dslConfig);

      // The alias is recorded before the event-relation check, so the check cannot stop an alias
      // from being added.
      ret.getAliasMap().put(name, orinagezname);
      if(StringUtils.isNotEmpty(collectDef.getEventRealation())) {
        MulityEventRelation eventRelation=StateEngineConfigBuilder.createMulityEventRelation(collectDef.getEventRealation(), dslConfig);
        ret.getMulityEventRelation().put(name, eventRelation);

        CollectKey key=createKey();
        CollectValue value=createValue();
        // A Collect is stored only when both parts exist; otherwise the definition goes into the
        // shared DslConfig's unknown map, which changes the config passed to the constructor.
        if(key!=null&&value!=null) {
          Collect collect=new Collect(name, key, value);
          ret.getCollectMap().put(name, collect);
        } else {
          dslConfig.getUnknownCollectMap().put(name, collectDef);
        }
      } else {
        // StringUtils.isNotEmpty is false for both null and "", so either value stops the loop
        // here and the partly filled result is not returned.
        throw new DslParserException("watch 対象未定義:「"+name+"」");
      }
    }

    return ret;
  }

  private String getOrinalNameWithNameSpace(String persisterName, DslConfig dslConfig) {
    return DslParserUtils.getDslNameWithSpace(persisterName, dslConfig);
  }

  private CollectKey createKey() {
    return null;
  }

  private CollectValue createValue() {
    return null;
  }

}
