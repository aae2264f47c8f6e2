/*
 * Runs one state-engine pass for a single input event read from BigQuery. It fixes the thread's
 * clock and DSL, records the event's namespace in the fact store, feeds the event to the context,
 * persists state, and returns a result wrapping the effector agenda. A retryable KVS error returns
 * result code 9 while the retry counter is not zero. Any other failure is saved with the read data
 * through PersistService, unless the call comes from a web service.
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
 * BigQuery システム入力イベントに基づく、ステートエンジンの実行・初期化を行う
 *
 *
 */
public class ReadBigQueryStarter extends SimpleStarter implements SpecilaEventMonitor {

    /**
     * コンストラクタ
     *
     */
    public ReadBigQueryStarter(CallContext<Object> context) {
        super(context);
    }

    /**
     * システムが出力するイベントに基づき、ステートエンジンイベント処理を開始する.
     *
     * @param readBigQueryEventNameWithNameSpace 入力イベント名
     * @param now 現在時間
     */
    @Override
    public AllatiaResult executeRead(final String readBigQueryEventNameWithNameSpace, final LocalDateTime now) {
        if (log.isDebugEnabled())  log.debug("Engine起動します。投入イベント：「" + readBigQueryEventNameWithNameSpace + "」 現在日時：「" + now + "」");

        // The clock and DSL are set on this thread before any event processing starts.
        try {
            //スレッドの現在日時を設定
            ThreadLocalTimeTag.getThreadInstance().setNow(now);

            //スレッドのDSLを設定
            ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDslWithVersion(context.getDslVersion()));

            //監視対象イベントと名前空間
            final Set<String> watchDatomSet = Sets.newHashSet(readBigQueryEventNameWithNameSpace);
            // The namespace comes from the event name through DslUtils, so this set holds exactly
            // one entry.
            final Set<String> namespaceSet = Sets.newHashSet(DslUtils.getNamespaceFromName(readBigQueryEventNameWithNameSpace));

            // Namespaces build up under #NAMESPACE_KEY#: an existing set is extended in place, and
            // otherwise this new set is stored. Repeated runs on one context therefore collect
            // every namespace seen.
            if (context.getFactStore().contains("#NAMESPACE_KEY#")) {
                ((Set) context.getFactStore().get("#NAMESPACE_KEY#")).addAll(namespaceSet);
            } else {
                context.getFactStore().put("#NAMESPACE_KEY#", namespaceSet);
            }

            //イベント処理と状態の永続化
            try {
                // The event is processed first. State is persisted only when an action engine
                // exists, and onPersist runs in either case.
                context.watchDatomEvent(watchDatomSet);
                if (context.getActionEngine() != null) {
                	context.statePersist();
                }
                onPersist();
            } catch (KvsException pe) {
                // For a retryable error, a retry counter of 0 rethrows into the outer handler. Any
                // other count returns result code 9 so that the caller can try again.
                if (pe.isRetryAble()) {
                    if (log.isDebugEnabled()) log.debug("トランザクションエラー発生しました。リトライ回数:" + context.getRetryTimes() ,pe);
                    if (context.getRetryTimes() == 0) {
                        if (log.isWarnEnabled()) log.warn("リトライ上限超過しました");
                        throw pe;
                    }
                    return new AllatiaResultImpl(9);
                } else {
                    // A non-retryable KVS error goes straight to the outer handler, which saves
                    // the read data.
                    throw pe;
                }
            }
        } catch (Exception e) {

            // On web-service calls the exception propagates unchanged and nothing is saved.
            if (Allatia.isFromWebService) {
                throw e;
            }

            if (log.isErrorEnabled())  log.error("異常発生しましたので、readでフェッチしたデータを退避します。event:" + (context.getFactStore().get(readBigQueryEventNameWithNameSpace)) , e);
            // 退避データ情報
            final Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
            // errorType holds the error kind derived from the exception, and errorInfo holds the
            // full stack trace. Both are saved together with the data read for the event.
            errorMap.put("errorType", StateEngineException.getErrorKindFromException(e).getErrorKind());
            errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
            try {
                // 退避データ処理
                PersistService.saveReadData(context, readBigQueryEventNameWithNameSpace, errorMap);
            } catch (Exception xe) {
                // A failure while saving is only logged, so the method still returns null.
                if (log.isErrorEnabled())  log.error("readでフェッチしたデータを退避失敗しました。event:" + (context.getFactStore().get(readBigQueryEventNameWithNameSpace)) , xe);
            }
            // null is the failure result. Success always returns a non-null AllatiaResultImpl.
            return null;
        } finally {
            // Runs on every exit, including the code-9 return and rethrows, and finishes the
            // persister whenever a persist agenda exists.
            if (context.getPersistAgenda() != null) {
                context.getPersisterPersistence().finish();
            }
        }

        if (log.isDebugEnabled())  log.debug("Engine正常終了しました。");
        // The timing log uses the start value held by SimpleStarter and is written only after a
        // normal run.
        if (AllatiaProperties.isPerformanceLogEnabled) {
            LogUtils.log4NoIo(start, "engine");
        }
        // Returns the effector agenda to the caller instead of running it here.
        return new AllatiaResultImpl(context.getEffectorAgenda());
    }

}
