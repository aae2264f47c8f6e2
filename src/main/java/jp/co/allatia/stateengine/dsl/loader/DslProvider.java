/*
 * Supplies the DSL model that applies to a given day, backed by two Guava caches. getDsl writes
 * the day as yyyyMMdd into the shared todayStr field, which both cache loaders read. versionCache
 * resolves the version whose apply date is not after that day and re-resolves it once the interval
 * has passed. dslCache holds one model per version and is emptied when a higher version replaces
 * the cached one. The backing DslService is held statically and comes either from
 * configueDslRegister or from scanning this package for a class annotated DslLoad.
 */
package jp.co.allatia.stateengine.dsl.loader;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.allatia.stateengine.annotation.DslLoad;
import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.ClassUtil;
import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.ReflectUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** {@link DslService}への接続クラス */
public class DslProvider {
  private static final Logger log = LogManager.getLogger(DslProvider.class);
  /**
   * Package that getDslService scans for a DslLoad-annotated implementation.
   */
  private static final String packetName = "jp.co.allatia.stateengine.dsl.loader";
  private static DslService dslService;
  /** 1つ前のバージョン情報 */
  private Integer preVersion;

  /**
   * Set by every getDsl call before any cache lookup, so each loader uses the day of the most
   * recent call.
   */
  private String todayStr;
  /** キャッシュ有効時間（分刻み） */
  private int interval = 60;

  /** {@link DslService}を取得して保持する */
  public DslProvider() {
    // Stores into the static field, so every instance shares one service; a service set earlier
    // through configueDslRegister is kept.
    this.dslService = getDslService();
  }

  /**
   * バージョン情報のキャッシュオブジェクト キャッシュされたキーが interval に書き込んだ時間を超え、次のリクエストの読み込み時にリロードされます。
   */
  LoadingCache<String, Integer> versionCache =
      CacheBuilder.newBuilder()
          .refreshAfterWrite(interval, TimeUnit.MINUTES)
          .removalListener(
              new RemovalListener<String, Integer>() {

                /** キャッシュ削除時ログ情報を出力する */
                @Override
                public void onRemoval(RemovalNotification<String, Integer> notification) {
                  if (log.isDebugEnabled()) {
                    log.debug("該当バージョンが無効になりました。 version:" + notification.getValue());
                  }
                  // リロード前バージョン退避します
                  preVersion = notification.getValue();
                }
              })
          .build(
              new CacheLoader<String, Integer>() {

                /**
                 * 最新のバージョンを取得する
                 *
                 * @param key バージョンのキー
                 * @return 最新のバージョン
                 */
                @Override
                public Integer load(String key) throws Exception {
                  if (log.isDebugEnabled()) {
                    log.debug("Dslバージョン取得します。");
                  }
                  // The returned map goes from version key to apply date as a yyyyMMdd string, the
                  // same format as todayStr.
                  Map<String, String> verInfo = dslService.getDslVersion(todayStr);
                  if (log.isDebugEnabled()) {
                    log.debug("Dslバージョン取得しました。 version:" + verInfo);
                  }
                  String ret = null;

                  // Same-width yyyyMMdd strings compare in date order, so this keeps the key of
                  // the last entry the map yields whose apply date is on or before today. If no
                  // entry qualifies, ret stays null.
                  for (Map.Entry<String, String> entry : verInfo.entrySet()) {
                    if (todayStr.compareTo(entry.getValue()) >= 0) {
                      ret = entry.getKey();
                    }
                  }

                  // 適用日が当日以前のバージョンを返す
                  return Integer.valueOf(ret);
                }
              });

  /** DSLのキャッシュオブジェクト */
  LoadingCache<Integer, DslModel> dslCache =
      CacheBuilder.newBuilder()
          .removalListener(
              new RemovalListener<Integer, DslModel>() {

                /** キャッシュ削除時ログ情報を出力する */
                @Override
                public void onRemoval(RemovalNotification<Integer, DslModel> notification) {
                  if (log.isDebugEnabled()) {
                    log.debug("該当バージョンのDSLが無効になりました。" + " version:" + notification.getKey());
                  }
                }
              })
          .build(
              new CacheLoader<Integer, DslModel>() {
                /**
                 * dslを取得する
                 *
                 * @param key バージョンのキー
                 * @return dslのモデル
                 */
                @Override
                public DslModel load(Integer key) throws Exception {
                  if (log.isDebugEnabled()) {
                    log.debug("Dsl取得します。" + " version:" + key);
                  }
                  // The model is fetched with the day of the call that first misses this version;
                  // later days reuse the cached model.
                  DslModel model = dslService.getDslModel(String.valueOf(key), todayStr);
                  if (log.isDebugEnabled()) {
                    log.debug("Dsl取得しました。");
                  }
                  return model;
                }
              });

  public DslModel getDsl(LocalDateTime today) {
    // 当日情報を編集する
    todayStr = LocalDateUtils.getLocalDateAsString(today.toLocalDate(), "yyyyMMdd");
    Integer ver = null;
    try {
      ver = getDslVerion();

      // preVersion is null until the first refresh has replaced a value, so no clearing happens
      // before then.
      if (preVersion != null && ver.compareTo(preVersion) > 0) {
        if (log.isDebugEnabled()) {
          log.debug("無効なDslクリアします。 version:" + ver);
        }
        // バージョンが上がったら処理中のdslをクリアする
        clear(ver);
      }
      // Loads the model for this version on a miss; a checked loader failure arrives as
      // ExecutionException and is rethrown below with the version.
      return dslCache.get(ver);
    } catch (ExecutionException e) {
      throw new StateEngineException("dsl取得失敗 version :" + ver, e);
    }
  }

  /**
   * {@link DslService}からバージョン情報を取得する
   *
   * @return バージョン
   */
  public Integer getDslVerion() {
    try {
      return versionCache.get("dsl-version");
    } catch (ExecutionException e) {
      throw new StateEngineException("dsl version 取得失敗 key :" + "dsl-version", e);
    }
  }

  /**
   * バージョンのチェックし、バージョンアップあった場合、DSLのキャッシュを消す
   *
   * @param version {@link DslService}から取得する最新のバージョン
   */
  private synchronized void clear(Integer version) {
    // The check is repeated under the lock so that, when several threads see the same new version,
    // only the first empties the cache. Setting preVersion to the new version makes later calls
    // skip clearing.
    if (preVersion != null && version.compareTo(preVersion) > 0) {
      dslCache.invalidateAll();
      preVersion = version;
    }
  }

  /**
   * {@link DslLoad}が付いた{@link DslService}の実装クラスを見つけ、インスタンスを生成する
   *
   * @return 検索結果
   */
  public static DslService getDslService() {
    // Without this early return, every constructor call would scan the package and create a new
    // instance.
    if (dslService != null) {
      return dslService;
    }
    List<Class<?>> clsList = null;
    try {
      clsList = ClassUtil.getClasses(packetName);
    } catch (ClassNotFoundException | IOException e) {
      throw new StateEngineException("class 取得失敗", e);
    }
    // The first annotated class in the order ClassUtil returns is instantiated. Later matches are
    // ignored.
    for (Class<?> clazz : clsList) {
      DslLoad dslLoad = ClassUtil.getAnnotation(clazz, DslLoad.class);
      if (dslLoad != null) {
        return (DslService) ReflectUtils.newInstance(clazz);
      }
    }
    throw new StateEngineException("dsl load サービス見つかりません。");
  }

  /**
   * 独自実装の{@link DslService}を設定する
   *
   * @param dslService 独自実装のサービス
   */
  public static void configueDslRegister(DslService dslService) {
    // Only takes effect if it is called before any DslProvider is constructed; until then
    // getDslService would scan for a class.
    DslProvider.dslService = dslService;
  }
}
