/*
 * Holds a single untyped object per thread. getThreadInstance lazily creates each thread's
 * instance, and setUnknown replaces any earlier value rather than keeping several.
 */
package jp.co.allatia.stateengine.builders.element.assist;

/**
 * 型不明要素を記録しておく
 *
 */
public class UnknownElementCache {

  private static ThreadLocal<UnknownElementCache> threadLocal = new ThreadLocal<UnknownElementCache>();

  private UnknownElementCache() {}

  /**
   * 現在のスレッドのインスタンスを取得 なければ作成
   *
   * @return 現在のスレッドのインスタンス
   */
  public static UnknownElementCache getThreadInstance() {

    UnknownElementCache unknownElementCache = (UnknownElementCache) (threadLocal.get());
    if (null == unknownElementCache) {
      unknownElementCache = new UnknownElementCache();
      threadLocal.set(unknownElementCache);
    }

    return unknownElementCache;
  }

  /**
   * Null until setUnknown is called on this thread's instance; other threads have their own
   * instance and never see it.
   */
  private Object unknown;

  public Object getUnknown() {
    return unknown;
  }

  public void setUnknown(Object unknown) {
    this.unknown = unknown;
  }

}
