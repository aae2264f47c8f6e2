/*
 * Collects data to be saved under one primary key and hands it to PersistService. saveValue maps
 * each id to a map holding a "lifetime" string and its "value"; updatePersistAgenda merges holders
 * that share a pk string into one agenda entry and recomputes the lifetime passed to
 * savePersisterData.
 */
package jp.co.allatia.stateengine.context;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.persist.PersistService;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersistHolder {

private static final Logger log = LogManager.getLogger(PersistHolder.class);

  private Object pk;
  
  private Object lifetime;
  
  private Map<String, Object> saveValue = Maps.newHashMap();

  public PersistHolder(String id, Object pk, Object lifetime, Map<String, Object> value) {
    this.pk = pk;
    Map<String, Object> map = Maps.newHashMap();
    // The lifetime argument goes only into this id's entry, as a string; the lifetime field stays
    // null until setLifetime is called.
    saveValue.put(id, map);
    // ObjectUtils.toString turns a null lifetime into "", which updatePersistAgenda treats as
    // having no lifetime.
    map.put("lifetime", ObjectUtils.toString(lifetime));
    map.put("value", value);
  }
  
  /**
   * Replaces the whole saveValue map with the given one instead of merging, and keeps that map by
   * reference.
   */
  public void addAll(Object pk, Map<String, Object> value) {
    this.pk = pk;
    this.saveValue = value;
  }

  public void execute(CallContext<Object> context) {
    if (log.isDebugEnabled()) {
      log.debug("    persister保存します。:" + "「" + pk +"」");
    }
    PersistService.savePersisterData(context, pk, lifetime, saveValue);
    if (log.isDebugEnabled()) {
      log.debug("    persister保存終了します。:" + "「" + pk +"」");
    }
  }

  /**
   * @return pk
   */
  public Object getPk() {
    return pk;
  }

  /**
   * @return lifetime
   */
  public Object getLifetime() {
    return lifetime;
  }

  /**
   * getter saveValue
   * @return the saveValue
   */
  public Map<String, Object> getSaveValue() {
    return saveValue;
  }

  /**
   * setter lifetime
   * @param lifetime the lifetime to set
   */
  public void setLifetime(Object lifetime) {
    this.lifetime = lifetime;
  }
  
  public static void updatePersistAgenda(Map<String, PersistHolder> persistAgenda, String id, PersistHolder persistHolder) {
    // The agenda is keyed by pk.toString(), so pk must be non-null.
    String pk = persistHolder.getPk().toString();
    PersistHolder agendaHolder = persistAgenda.get(pk);
    if (agendaHolder !=null) {
      agendaHolder.getSaveValue().put(id, persistHolder.getSaveValue().get(id));
      String preLifetimeStr = null; 
      // The holder's lifetime becomes the greatest lifetime string by String.compareTo, e.g.
      // entries "0300" and "1200" give "1200"; any entry with an empty lifetime makes the result
      // null.
      for(Map.Entry<String, Object> entry : agendaHolder.getSaveValue().entrySet()) {
        // Each saveValue entry must be a Map; any other value throws ClassCastException here.
        Object lifetime = ((Map)entry.getValue()).get("lifetime");
        String lifetimeStr = ObjectUtils.toString(lifetime);
        if (StringUtils.isEmpty(lifetimeStr)) {
          preLifetimeStr = null;
          break;
        }
        if (StringUtils.isEmpty(preLifetimeStr)) {
          preLifetimeStr = lifetimeStr;
        } else if (lifetimeStr.compareTo(preLifetimeStr) > 0) {
          preLifetimeStr = lifetimeStr;
        }
      }
      agendaHolder.setLifetime(preLifetimeStr);
    } else {
      // A pk seen for the first time keeps the incoming holder as-is, without recomputing its
      // lifetime.
      persistAgenda.put(pk, persistHolder);
    }
  }
  
  public static void initPersisterAgenda(Map<String, PersistHolder> persistAgenda, Object pk, Map<String, Object> value) {
    String key = pk.toString();
    // An existing holder for this key is left unchanged; a null value is seeded as an empty map.
    if (!persistAgenda.containsKey(key)) {
      PersistHolder holder = new PersistHolder();
      holder.addAll(pk, (value == null ? Maps.newHashMap() : value));
      persistAgenda.put(key, holder);
    }
  }

  public PersistHolder() {}

}
