/*
 * Runs the rule engine for one read event and then runs the effectors that the run queued.
 * executeRead pins the thread's current time and DSL, merges the event's namespace into the fact
 * store, fires the event and persists the result. A retryable storage error with retries left
 * returns a retry result. Other failures save the fetched data with error details, unless the call
 * came through the web service, where the exception is rethrown. After a successful run,
 * onEffector executes each queued handler and isolates each failure by saving that handler's data.
 */
package jp.co.allatia.stateengine.starter.simple;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.AgendaHandler;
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

import org.apache.commons.lang.ArrayUtils;

/**
 * readイベント起動ロジック<br>
 * 
 *
 */
public class ReadStarter extends SimpleStarter implements SpecilaEventMonitor {
  /**
   * The context supplies the fact store, DSL version, retry count and effector agenda that
   * executeRead works on.
   */
  public ReadStarter(CallContext<Object> context) {
    super(context);
  }

  /**
   * read起動処理<br>
   */
  @Override
  public AllatiaResult executeRead(String readEventNameWithNameSpace, LocalDateTime now) {
    if (log.isDebugEnabled()) {
      log.debug("Engine起動します。投入イベント：「" + readEventNameWithNameSpace + "」 現在日時：「" + now + "」");
    }

    // The thread-local time and DSL must be set before watchDatomEvent, since the engine reads
    // them on this thread.
    try {
      // 現在日時をセットする
      ThreadLocalTimeTag.getThreadInstance().setNow(now);
      // dslをセットする
      ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDslWithVersion(context.getDslVersion()));

      // データベース投入イベントをインジケーターセットに追加します。
      Set<String> watchDatomSet = Sets.newHashSet(readEventNameWithNameSpace);
      // 投入イベントのnamespaceを#NAMESPACE_KEY#に設定する
      Set<String> namespaceSet = Sets.newHashSet(DslUtils.getNamespaceFromName(readEventNameWithNameSpace));

      // 投入イベントのnamespaceを#NAMESPACE_KEY#に設定する。一応他のkeyと重複チェックする
      if (context.getFactStore().contains("#NAMESPACE_KEY#")) {
        // すでに存在する場合、追加書き込み
        @SuppressWarnings("unchecked")
        Set<String> oldNamespaceSet = (Set<String>) context.getFactStore().get("#NAMESPACE_KEY#");
        // Merging in place keeps namespaces recorded by earlier events in the same context; a
        // repeated namespace is stored once.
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
        // Only retryable errors reach the retry decision; others fall through to the rethrow
        // below.
        if (pe.isRetryAble()) {
          if (log.isDebugEnabled()) {
            log.debug("トランザクションエラー発生しました。リトライ回数:" + context.getRetryTimes(), pe);
          }

          // Zero retries left means the limit is reached. The rethrown exception lands in the
          // outer catch, so the read data gets saved.
          if (context.getRetryTimes() == 0) {
            if (log.isWarnEnabled()) {
              log.warn("リトライ上限超過しました");
            }

            throw pe;
          }

          // リトライ上限に達してない場合、リトライ返却をセット
          return new AllatiaResultImpl(9);
        }

        // This rethrow is also caught by the outer handler, not by the caller.
        throw pe;
      }
    } catch (Exception e) {

      // エラーが発生した場合、データを退避する
      if (Allatia.isFromWebService) {
        // WebService経由の場合は例外をそのまま投げる
        throw e;
      }

      // The fetched data is looked up in the fact store by the event name.
      if (log.isErrorEnabled()) {
        log.error("異常発生しましたので、readでフェッチしたデータを退避します。event:" + context.getFactStore().get(readEventNameWithNameSpace), e);
      }

      // Unlike effector failures, engine failures record the error kind and the whole stack trace.
      Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
      // エラー種別
      errorMap.put("errorType", StateEngineException.getErrorKindFromException(e).getErrorKind());
      // エラーメッセージ
      errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));

      // A save failure is only logged; the method still returns null.
      try {
        PersistService.saveReadData(context, readEventNameWithNameSpace,
            errorMap);
      } catch (Exception xe) {
        if (log.isErrorEnabled()) {
          log.error("readでフェッチしたデータを退避失敗しました。event:" + context.getFactStore().get(readEventNameWithNameSpace),
              xe);
        }
      }
      // Effectors are skipped when the engine run failed.
      return null;
    }

    // エフェクター起動
    onEffector(context.getEffectorAgenda());
    // Effectors have finished by now, and any effector failure was handled inside onEffector.
    if (log.isDebugEnabled()) {
      log.debug("Engine正常終了しました。");
    }
    // Success also returns null, since there is no agenda left for the caller to run.
    return null;
  }

  /**
   * Static, so it has no context: a null or empty agenda does nothing.
   */
  public static void onEffector(Multimap<String, AgendaHandler> effectorAgenda) {
    // エフェクター起動処理
    if (effectorAgenda != null && !effectorAgenda.isEmpty()) {
      
      // Visits every key/handler pair. A key with several handlers runs each one, and a failing
      // handler does not stop the rest.
      effectorAgenda.forEach((k,v) -> {
        try {
          // start stays 0 when performance logging is off, and it is read only when logging is on.
          long start = 0;
          if(AllatiaProperties.isPerformanceLogEnabled){
            start = System.nanoTime();
          }
          v.execute();
          //性能ログ
          if(AllatiaProperties.isPerformanceLogEnabled){
            LogUtils.log4IoOutPut(start, "plugin", "effector");
          }
          
        } catch (Exception e) {
          // エフェクター処理が失敗した場合、データを保存する
          if (log.isErrorEnabled()) {
            log.error(" Efftctor実行失敗しました、エフェクタデータを保存します。「" + k + "」 value:「" + ArrayUtils.toString(v.getRealFieldValue()) + "」", e);
          }
          
          Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
          // errorType is left empty here, and errorInfo keeps only the root cause's message rather
          // than a stack trace.
          errorMap.put("errorType","");
          errorMap.put("errorInfo",Throwables.getRootCause(e).getMessage());
          
          try {
            // The context argument is null because this static method has none to pass.
            PersistService.saveEffectorData(null, v,errorMap);
          } catch (Exception xe) {
            if (log.isErrorEnabled()) {
              // A failed save is logged and iteration moves on to the next handler.
              log.error("エフェクタデータを保存失敗しました。「" + k + "」 value:「" + ArrayUtils.toString(v.getRealFieldValue()) + "」", xe);
            }
          }
        }
      });
      
    }
  }

}
