/*
 * Keeps one map per thread from String keys to AttributeClazz values. getThreadInstance creates a
 * thread's instance on first call and returns that same instance afterwards, and callers read and
 * write entries through the map it exposes.
 */
package jp.co.allatia.stateengine.builders.element.assist;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

/**
 * Inferenceの型を記録する。
 *
 */
public class InferenceTypeCache {

  private static ThreadLocal<InferenceTypeCache> threadLocal = new ThreadLocal<InferenceTypeCache>();

  private InferenceTypeCache() {}

  /**
   * 現在のスレッドのインスタンスを取得 なければ作成
   *
   * @return 現在のスレッドのインスタンス
   */
  public static InferenceTypeCache getThreadInstance() {

    InferenceTypeCache instance = (InferenceTypeCache) (threadLocal.get());
    if (null == instance) {
      instance = new InferenceTypeCache();
      threadLocal.set(instance);
    }

    return instance;
  }

  /**
   * Starts empty, and getMap hands out this map itself, so callers' puts are the cache contents;
   * nothing here removes entries.
   */
  private Map<String, AttributeClazz> map = Maps.newHashMap();

  public Map<String, AttributeClazz> getMap() {
    return map;
  }
}
