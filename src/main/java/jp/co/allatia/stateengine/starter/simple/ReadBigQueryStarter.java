/*
 * Runs the rule engine for one read-BigQuery event, then persists what the run changed. It pins
 * the thread's current time and DSL, merges the event's namespace into the fact store, and
 * registers the event so the engine fires. A retryable storage error with retries left yields a
 * retry result. Any other failure logs and saves the fetched data with its error kind and stack
 * trace, unless the call came through the web service, where the exception is rethrown. On success
 * the effector agenda is returned in the result instead of being run here.
 */
package jp.co.allatia.stateengine.starter.simple;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.exceptions.KvsException;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.persist.PersistService;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.starter.AllatiaResult;
import jp.co.allatia.stateengine.starter.AllatiaResultImpl;
import jp.co.allatia.stateengine.starter.SpecilaEventMonitor;
import jp.co.allatia.stateengine.util.DslUtils;
import jp.co.allatia.stateengine.util.LogUtils;

/**
 * read BigQueryイベント起動ロジック<br>
 * 
 *
 */
public class ReadBigQueryStarter extends SimpleStarter implements SpecilaEventMonitor {
  /**
   * The context holds the fact store, DSL version, retry count and effector agenda, all of which
   * executeRead reads or changes.
   */
  public ReadBigQueryStarter(CallContext<Object> context) {
    super(context);
  }

  /**
   * read BigQuery起動処理<br>
   * 
   * @param readBigQueryEventNameWithNameSpace
   *        read BigQueryイベント名(namespace付)
   * @param now
   *        現在日時
   * @return
   *        エンジン実行結果
   */
  @Override
  public AllatiaResult executeRead(String readBigQueryEventNameWithNameSpace, LocalDateTime now) {
    if (log.isDebugEnabled()) {
      log.debug("Engine起動します。投入イベント：「" + readBigQueryEventNameWithNameSpace + "」 現在日時：「" + now + "」");
    }
    // Time and DSL are set on the thread before watchDatomEvent, because the engine run on this
    // thread reads them from there.
    try {
      // 現在日時をセットする
      ThreadLocalTimeTag.getThreadInstance().setNow(now);
      // dslをセットする
      ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDslWithVersion(context.getDslVersion()));

      // データベース投入イベントをインジケーターセットに追加します。
      Set<String> watchDatomSet = Sets.newHashSet(readBigQueryEventNameWithNameSpace);
      // 投入イベントのnamespaceを#NAMESPACE_KEY#に設定する
      Set<String> namespaceSet = Sets.newHashSet(DslUtils.getNamespaceFromName(readBigQueryEventNameWithNameSpace));

      // 投入イベントのnamespaceを#NAMESPACE_KEY#に設定する。一応他のkeyと重複チェックする
      if (context.getFactStore().contains("#NAMESPACE_KEY#")) {
        // すでに存在する場合、追加書き込み
        @SuppressWarnings("unchecked")
        Set<String> oldNamespaceSet = (Set<String>) context.getFactStore().get("#NAMESPACE_KEY#");
        // The stored set is changed in place, so namespaces from earlier events in this context
        // stay, and a namespace already present is not added twice.
        oldNamespaceSet.addAll(namespaceSet);
      } else {
        // なければ新規登録
        context.getFactStore().put("#NAMESPACE_KEY#", namespaceSet);
      }

      // エンジン起動します。
      try {
        // 投入イベントをアジェンダにイベント登録する（= コンテキストにイベント登録）。
        // そして、ルールエンジンを起動する
        context.watchDatomEvent(watchDatomSet);
        // 永続化
        onPersist();
      } catch (KvsException pe) {
        // A non-retryable error skips this block and is rethrown below into the outer catch.
        if (pe.isRetryAble()) {
          if (log.isDebugEnabled()) {
            log.debug("トランザクションエラー発生しました。リトライ回数:" + context.getRetryTimes(), pe);
          }

          // A retry count of zero means no retries remain; the rethrown exception is then caught
          // by the outer handler and saved like any other failure.
          if (context.getRetryTimes() == 0) {
            if (log.isWarnEnabled()) {
              log.warn("リトライ上限超過しました");
            }

            throw pe;
          }

          // リトライ上限に達してない場合、リトライ返却をセット
          return new AllatiaResultImpl(9);
        }

        throw pe;
      }
    } catch (Exception e) {

      // エラーが発生した場合、データを退避する
      if (Allatia.isFromWebService) {
        // WebService経由の場合は例外をそのまま投げる
        throw e;
      }

      // The fetched data is found in the fact store under the event name itself.
      if (log.isErrorEnabled()) {
        log.error("異常発生しましたので、readでフェッチしたデータを退避します。event:" + context.getFactStore().get(readBigQueryEventNameWithNameSpace),
            e);
      }

      // The map holds two entries: errorType, the exception's error kind, and errorInfo, the full
      // stack trace.
      Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
      // エラー種別
      errorMap.put("errorType", StateEngineException.getErrorKindFromException(e).getErrorKind());
      // エラーメッセージ
      errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));

      // If saving fails it is only logged, so the caller still receives null.
      try {
        PersistService.saveReadData(context, readBigQueryEventNameWithNameSpace,
            errorMap);
      } catch (Exception xe) {
        if (log.isErrorEnabled()) {
          log.error("readでフェッチしたデータを退避失敗しました。event:" + context.getFactStore().get(readBigQueryEventNameWithNameSpace),
              xe);
        }
      }
      // null marks a failed run that has already been handled here.
      return null;
    }
    if (log.isDebugEnabled()) {
      log.debug("Engine正常終了しました。");
    }
    // 性能指標ログ出力
    if(AllatiaProperties.isPerformanceLogEnabled){
      LogUtils.log4NoIo(start, "engine");
    }
    // Effectors are not executed here; the caller receives the agenda and decides when to run it.
    return new AllatiaResultImpl(context.getEffectorAgenda());
  }
}
