/*
 * Runs every effector in an agenda multimap, either as one task per entry on a caller-supplied
 * executor or one after another on the calling thread, with the same retry-then-backup logic in
 * both. A failing effector is retried up to the configured retry count, with a growing sleep
 * between attempts. Once that count is used up, its data and the stack trace are handed to
 * PersistService for backup. Timing is logged only after a successful run and only when
 * performance logging is on. Exceptions from a failing effector or a failed backup are logged, not
 * rethrown.
 */
package jp.co.allatia.stateengine.starter.thread;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.allatia.stateengine.context.AgendaHandler;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.persist.PersistService;
import jp.co.allatia.stateengine.util.LogUtils;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires effectors, retrying failed ones and backing up their data when all retries fail.
 */
public class FeatureEffector {
    private static final Logger log = LoggerFactory.getLogger(FeatureEffector.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private FeatureEffector() {
        super();
    }

    /**
     * Effected by the given executor, one task per effector.
     * 
     * @param effectorAgenda effector agenda list.
     * @param listeningExecutor ListeningExecutorService
     */
    public static void onEffector(Multimap<String, AgendaHandler> effectorAgenda, ListeningExecutorService listeningExecutor) {
        // Each multimap entry, including repeated values under one key, becomes its own task. The
        // futures returned by submit are not kept, so this method returns without waiting and
        // callers get no completion signal.
        for (Map.Entry<String, AgendaHandler> entry : effectorAgenda.entries()) {
            listeningExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    String k = entry.getKey();
                    AgendaHandler v = entry.getValue();
                    // The retry budget is read per effector. With a value of 3, an effector is
                    // attempted at most four times, one run plus three retries. With 0 or less, a
                    // first failure goes straight to backup.
                    int retries = AllatiaProperties.getEffectRetryTimes();
                    int i = 0;
                    while (true) {
                        try {
                            // start stays 0 when performance logging is off; log4IoOutPut is then
                            // never called, so the zero is never used.
                            long start = 0;
                            if (AllatiaProperties.isPerformanceLogEnabled) {
                                start = System.nanoTime();
                            }
                            v.execute();
                            // i is nonzero only after a retry has been logged, so this warning
                            // marks a success on a retry rather than on the first run.
                            if (i >= 1) {
                                if (log.isWarnEnabled()) {
                                    log.warn("Effector発火処理 「" + i + "」 回目リトライ終了しました。");
                                }
                            }
                            if (AllatiaProperties.isPerformanceLogEnabled) {
                                LogUtils.log4IoOutPut(start, "plugin", "effector");
                            }
                            break;
                        } catch (Exception e) {
                            // retries is decremented on every failure, so the remaining budget,
                            // not i, decides when retrying stops.
                            if (retries > 0) {
                                if (log.isWarnEnabled()) {
                                    log.warn("Effector発火処理 「" + (++i) + "」 回目リトライ開始します。");
                                }
                                retries--;
                                try {
                                    // While i is 1 to 5 the wait is i seconds, and from 6 on it is
                                    // capped at 5; for example, i values 1, 2, 3 give waits of 1,
                                    // 2 and 3 seconds, 6 seconds in total.
                                    if (i <= 5) {
                                        TimeUnit.SECONDS.sleep(i);
                                    } else {
                                        TimeUnit.SECONDS.sleep(5);
                                    }
                                } catch (InterruptedException e1) {
                                    // ignore.
                                }
                            } else {
                                if (log.isErrorEnabled()) {
                                    log.error(" Effector実行失敗しました、Effectorデータをバックアップします。「" + k + "」 value:「"
                                            + ObjectUtils.toString(v.getRealFieldValue()) + "」", e);
                                }
                                // errorType is left empty, and errorInfo carries the full stack
                                // trace of the last failure; both are saved together with the
                                // effector.
                                Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
                                errorMap.put("errorType", "");
                                errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
                                try {
                                    // A failed backup is logged and swallowed, and the loop still
                                    // ends, so the next effector is not affected.
                                    PersistService.saveEffectorData(null, v, errorMap);
                                } catch (Exception xe) {
                                    if (log.isErrorEnabled()) {
                                        log.error("Effectorデータをバックアップ失敗しました。「" + k + "」 value:「"
                                                + ObjectUtils.toString(v.getRealFieldValue()) + "」", xe);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    return null;
                }
            });
        }
    }
    
    /**
     * Effected by the single thread.
     * 
     * @param effectorAgenda effector agenda list.
     */
    public static void onEffector(Multimap<String, AgendaHandler> effectorAgenda) {
        // A null or empty agenda returns immediately.
        if (effectorAgenda == null || effectorAgenda.isEmpty()) {
            return;
        }
        // Entries run one at a time on the calling thread, so a failing effector holds up later
        // ones for its whole retry sequence, sleeps included. The loop body mirrors the executor
        // version.
        effectorAgenda.forEach((k, v) -> {
            int retries = AllatiaProperties.getEffectRetryTimes();
            for (int i = 0;;) {
                try {
                    long start = 0;
                    if (AllatiaProperties.isPerformanceLogEnabled) {
                        start = System.nanoTime();
                    }
                    v.execute();
                    if (i >= 1) {
                        if (log.isWarnEnabled()) {
                            log.warn("Effector発火処理 「" + i + "」 回目リトライ終了しました。");
                        }
                    }
                    if (AllatiaProperties.isPerformanceLogEnabled) {
                        LogUtils.log4IoOutPut(start, "plugin", "effector");
                    }
                    break;
                } catch (Exception e) {
                    if (retries > 0) {
                        if (log.isWarnEnabled()) {
                            log.warn("Effector発火処理 「" + (++i) + "」 回目リトライ開始します。");
                        }
                        retries--;
                        try {
                            if (i <= 5) {
                                TimeUnit.SECONDS.sleep(i);
                            } else {
                                TimeUnit.SECONDS.sleep(5);
                            }
                        } catch (InterruptedException e1) {
                            // ignore.
                        }
                    } else {
                        if (log.isErrorEnabled()) {
                            log.error(" Effector実行失敗しました、Effectorデータをバックアップします。「" + k + "」 value:「"
                                    + ObjectUtils.toString(v.getRealFieldValue()) + "」", e);
                        }
                        Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
                        errorMap.put("errorType", "");
                        errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
                        try {
                            PersistService.saveEffectorData(null, v, errorMap);
                        } catch (Exception xe) {
                            if (log.isErrorEnabled()) {
                                log.error("Effectorデータをバックアップ失敗しました。「" + k + "」 value:「"
                                        + ObjectUtils.toString(v.getRealFieldValue()) + "」", xe);
                            }
                        }
                        break;
                    }
                }
            }
        });
    }
}
