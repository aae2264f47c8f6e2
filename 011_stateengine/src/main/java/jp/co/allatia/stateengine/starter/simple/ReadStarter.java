/*
 * Runs one state-engine pass for a general input event, following the same steps as the BigQuery
 * starter. It sets the thread's clock and DSL, records the event namespace, processes the event,
 * and persists state. It then hands the effector agenda to FeatureEffector and returns null. KVS
 * errors go to onKvsException, and other failures are saved with the read data unless the call
 * comes from a web service.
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
import jp.co.allatia.stateengine.persist.PersistService;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.starter.AllatiaResult;
import jp.co.allatia.stateengine.starter.SpecilaEventMonitor;
import jp.co.allatia.stateengine.starter.thread.FeatureEffector;
import jp.co.allatia.stateengine.util.DslUtils;

/**
 * システム入力イベントに基づく、ステートエンジンの実行・初期化を行う
 *
 *
 */
public class ReadStarter extends SimpleStarter implements SpecilaEventMonitor {

    /**
     * コンストラクタ
     *
     */
    public ReadStarter(CallContext<Object> context) {
        super(context);
    }

    /**
     * システムが出力するイベントに基づき、ステートエンジンイベント処理を開始する.
     *
     * @param readEventNameWithNameSpace 入力イベント名
     * @param now 現在時間
     */
    @Override
    public AllatiaResult executeRead(final String readEventNameWithNameSpace, final LocalDateTime now) {
        if (log.isDebugEnabled())  log.debug("Engine起動します。投入イベント：「" + readEventNameWithNameSpace + "」 現在日時：「" + now + "」");

        try {
            //スレッドの現在日時を設定
            ThreadLocalTimeTag.getThreadInstance().setNow(now);

            //スレッドのDSLを設定
            ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDslWithVersion(context.getDslVersion()));

            //監視対象イベントと名前空間
            final Set<String> watchDatomSet = Sets.newHashSet(readEventNameWithNameSpace);
            // The single namespace is derived from the event name through DslUtils.
            final Set<String> namespaceSet = Sets.newHashSet(DslUtils.getNamespaceFromName(readEventNameWithNameSpace));

            // An existing namespace set in the fact store is extended in place; otherwise this set
            // becomes the stored one.
            if (context.getFactStore().contains("#NAMESPACE_KEY#")) {
                ((Set) context.getFactStore().get("#NAMESPACE_KEY#")).addAll(namespaceSet);
            } else {
                context.getFactStore().put("#NAMESPACE_KEY#", namespaceSet);
            }
            //イベント処理と状態の永続化
            try {
                // Persisting state needs an action engine, but onPersist runs whether or not one
                // exists.
                context.watchDatomEvent(watchDatomSet);
                if (context.getActionEngine() != null) {
                	context.statePersist();
                }
                onPersist();
            } catch (KvsException pe) {
                // Every KVS error, retryable or not, goes to the inherited onKvsException. It
                // reaches the outer handler only if that method throws; if it returns, the run
                // continues to the effector step.
                onKvsException(readEventNameWithNameSpace, pe);
            }
        } catch (Exception e) {

            // Web-service callers receive the exception itself, and no read data is saved.
            if (Allatia.isFromWebService) {
                throw e;
            }

            if (log.isErrorEnabled())  log.error("異常発生しましたので、readでフェッチしたデータを退避します。event:" + (context.getFactStore().get(readEventNameWithNameSpace)) , e);
            // 退避データ情報
            final Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
            // The error kind and the stack trace are saved together with the data read for this
            // event.
            errorMap.put("errorType", StateEngineException.getErrorKindFromException(e).getErrorKind());
            errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
            try {
                // 退避データ処理
                PersistService.saveReadData(context, readEventNameWithNameSpace, errorMap);
            } catch (Exception xe) {
                // A failed save is only logged, and the method still returns null.
                if (log.isErrorEnabled())  log.error("readでフェッチしたデータを退避失敗しました。event:" + (context.getFactStore().get(readEventNameWithNameSpace)) , xe);
            }
            return null;
        } finally {
            // Runs on every exit so the persister is finished whenever a persist agenda exists.
            if (context.getPersistAgenda() != null) {
                context.getPersisterPersistence().finish();
            }
        }
        // Effectors run here rather than being returned, so the caller gets null even after
        // success.
        FeatureEffector.onEffector(context.getEffectorAgenda());
        if (log.isDebugEnabled())  log.debug("Engine正常終了しました。");

        return null;
    }

}
