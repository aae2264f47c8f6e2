/*
 * Runs one engine pass for an event injected by an external-DB read, following the same steps as
 * ReadBigQueryStarter. It sets the thread-local clock and DSL, registers the event's namespace,
 * watches the event so that status data is loaded from the KVS, and persists state and persister
 * data. On success it runs the effector agenda through FeatureEffector and returns null. A
 * KvsException returns whatever onKvsException gives; other failures are rethrown in web service
 * mode, or else saved as error data with null returned.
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
 * リードエンジン処理のエンジン.
 */
public class ReadStarter extends SimpleStarter implements SpecilaEventMonitor {

    /**
     * コンストラクタ
     *
     * @param context context
     */
    public ReadStarter(CallContext<Object> context) {
        super(context);
    }

    /**
     * Read外部DBからのイベント投入をドライブする処理。
     *
     * @param readEventNameWithNameSpace 投入イベント名
     * @param now 現在日時
     */
    @Override
    public AllatiaResult executeRead(String readEventNameWithNameSpace, LocalDateTime now) {
        if (log.isDebugEnabled()) {
            log.debug("Engine起動します。投入イベント：「" + readEventNameWithNameSpace + "」 現在日時：「" + now + "」");
        }

        try {
            // Threadローカルを現在時刻に設定する。
            ThreadLocalTimeTag.getThreadInstance().setNow(now);

            // バージョンの指定が無ければ最新バージョンのDSLを取得する。
            ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDslWithVersion(context.getDslVersion()));

            // 投入したreadEventNameWithNameSpace を発火させるためread投入によるイベントをwatchさせる。
            // まずリアルタイムエンジン向けと同じwatchの前提処理を行う。
            Set<String> watchDatomSet = Sets.newHashSet(readEventNameWithNameSpace);
            // Namespaces are added to any set already under "#NAMESPACE_KEY#", so earlier
            // registrations on this context survive.
            Set<String> namespaceSet = Sets.newHashSet(DslUtils.getNamespaceFromName(readEventNameWithNameSpace));

            if (context.getFactStore().contains("#NAMESPACE_KEY#")) {
                ((Set<String>) context.getFactStore().get("#NAMESPACE_KEY#")).addAll(namespaceSet);
            } else {
                context.getFactStore().put("#NAMESPACE_KEY#", namespaceSet);
            }

            // KVSからステータスデータをロード
            context.watchDatomEvent(watchDatomSet);

            // 永続化ステップ、保存する時のハンドラ
            if (context.getActionEngine() != null) {
                // The state persist step runs only when an action engine is present.
                context.statePersist();
            }

            // persisterデータを永続化する。
            onPersist();

        } catch (KvsException pe) {
            return onKvsException(readEventNameWithNameSpace, pe);
        } catch (Exception e) {
            // The error is either rethrown wrapped or stored as error data; in the stored case
            // null is returned.
            whenErrorSaveToDb(readEventNameWithNameSpace, e);
            return null;
        } finally {
            // 一時データを削除する。
            if (context.getPersistAgenda() != null) {
                // finish() runs on every path, but only if a persist agenda was created during
                // this pass.
                context.getPersisterPersistence().finish();
            }

        }

        // effectorハンドラ実行
        FeatureEffector.onEffector(context.getEffectorAgenda());

        if (log.isDebugEnabled()) {
            log.debug("Engine正常終了しました。");
        }
        // A successful run also returns null, because effectors have already been executed above.
        return null;
    }

    /**
     * 異常の場合DBに保存
     *
     * @param readEventNameWithNameSpace 投入イベント名
     * @param e 発生異常
     */
    private void whenErrorSaveToDb(String readEventNameWithNameSpace, Exception e) {
        // A web service caller gets the failure as a RuntimeException, and no error data is saved.
        if (Allatia.isFromWebService) {
            throw new RuntimeException(e);
        } else {
            if (log.isErrorEnabled()) {
                log.error("異常発生しましたので、readでフェッチしたデータを退避します。event:" + context.getFactStore().get(readEventNameWithNameSpace), e);
            }
            // The error map has two keys: errorType holds the kind derived from the exception and
            // errorInfo holds the stack trace.
            Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
            errorMap.put("errorType", StateEngineException.getErrorKindFromException(e).getErrorKind());
            errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
            // If saving the read data fails, the second exception is logged and swallowed, so the
            // caller still sees null rather than this secondary error.
            try {
                PersistService.saveReadData(context, readEventNameWithNameSpace, errorMap);
            } catch (Exception xe) {
                if (log.isErrorEnabled()) {
                    log.error("readでフェッチしたデータを退避失敗しました。event:" + context.getFactStore().get(readEventNameWithNameSpace), xe);
                }
            }
        }
    }

}
