/*
 * Keeps one lazily created PropertiesHolder per thread, holding a mutable nested string map that
 * callers fill and read directly.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Maps;

import java.util.Map;

public class PropertiesHolder {

  private static ThreadLocal<PropertiesHolder> holder = new ThreadLocal<>();

  public static PropertiesHolder getThreadInstance() {
    PropertiesHolder propertiesHolder = holder.get();
    if (null == propertiesHolder) {
      propertiesHolder = new PropertiesHolder();
      holder.set(propertiesHolder);
    }
    return propertiesHolder;
  }

  /**
   * The getter returns this map itself, so callers' changes persist for the thread.
   */
  private Map<String, Map<String, String>> propertyFileMap = Maps.newHashMap();


  public Map<String, Map<String, String>> getPropertyFileMap() {
    return this.propertyFileMap;
  }
}
