/*
 * Runs effector handlers with retries and a backup path. Each AgendaHandler in the multimap is
 * executed and, while the configured retry count lasts, retried after growing pauses. On final
 * failure the error is logged and the handler is passed to PersistService with its stack trace.
 * Both static entry points share this loop: one submits each handler as its own task to a given
 * executor and returns at once, and the other runs handlers one after another on the caller's
 * thread.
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

public class FeatureEffector {
    private static final Logger log = LoggerFactory.getLogger(FeatureEffector.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private FeatureEffector() {

    }

    /**
     * Returns as soon as every entry is submitted and keeps no futures, so the caller cannot wait
     * for the tasks; a key held with several values yields one task per value.
     */
    @SuppressWarnings("UnstableApiUsage")
    public static void onEffector(Multimap<String, AgendaHandler> effectorAgenda, ListeningExecutorService listeningExecutor) {
        effectorAgenda.forEach((k, v) -> listeningExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                // Read for each handler; with a value of 3 a handler is tried at most four times,
                // pausing 1, 2 and 3 seconds between attempts before backup, while zero or less
                // allows one attempt.
                int retries = AllatiaProperties.getEffectRetryTimes();
                int i = 0;
                while (true) {
                    try {
                        long start = 0;
                        // start is taken anew on each attempt, so the performance log times only
                        // the attempt that succeeded.
                        if (AllatiaProperties.isPerformanceLogEnabled) {
                            start = System.nanoTime();
                        }
                        v.execute();
                        // i counts retries already made, so this warning appears only when a
                        // handler succeeds after at least one retry.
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
                            ++i;
                            if (log.isWarnEnabled()) {
                                log.warn("Effector発火処理 「" + i + "」 回目リトライ開始します。");
                            }
                            retries--;
                            // The pause equals the retry number capped at 5 seconds, so the fifth
                            // and later retries all wait 5 seconds; here the sleep holds an
                            // executor thread.
                            try {
                                // リトライ間隔
                                // 1 ->  2 -> 3 -> 4 -> 5 -> 5
                                if (i <= 5) {
                                    TimeUnit.SECONDS.sleep(i);
                                } else {
                                    TimeUnit.SECONDS.sleep(5);
                                }
                                continue;
                            } catch (InterruptedException ignore) {
                                continue;
                            }
                        }

                        // Reached only once retries are spent: the last exception is logged with
                        // the handler's key and value before backup.
                        if (log.isErrorEnabled()) {
                            log.error(" Effector実行失敗しました、Effectorデータをバックアップします。「" + k + "」 value:「" + ObjectUtils.toString(v.getRealFieldValue()) + "」", e);
                        }
                        Map errorMap = Maps.newHashMapWithExpectedSize(2);
                        errorMap.put("errorType", "");
                        // errorInfo carries the full stack trace of the last failed attempt.
                        errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
                        try {
                            // A failing backup is only logged, so no Exception leaves the task.
                            PersistService.saveEffectorData(null, v, errorMap);
                        } catch (Exception xe) {
                            if (log.isErrorEnabled()) {
                                log.error("Effectorデータをバックアップ失敗しました。「" + k + "」 value:「" + ObjectUtils.toString(v.getRealFieldValue()) + "」", xe);
                            }
                        }
                    }

                    // Ends the loop after a spent-retry failure; success leaves through the break
                    // in the try, and retry paths skip this via continue.
                    break;

                }
                return null;
            }
        }));
    }

    /**
     * Blocking form of the same loop: a null or empty multimap does nothing, handlers run in the
     * multimap's iteration order on the caller's thread, the caller waits through every pause, and
     * a handler that ends in backup does not stop the next one.
     */
    public static void onEffector(Multimap<String, AgendaHandler> effectorAgenda) {
        if (effectorAgenda != null && !effectorAgenda.isEmpty()) {
            effectorAgenda.forEach((k, v) -> {
                int retries = AllatiaProperties.getEffectRetryTimes();
                int i = 0;
                while (true) {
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
                            ++i;
                            if (log.isWarnEnabled()) {
                                log.warn("Effector発火処理 「" + i + "」 回目リトライ開始します。");
                            }
                            retries--;
                            try {
                                // リトライ間隔
                                // 1 ->  2 -> 3 -> 4 -> 5 -> 5
                                if (i <= 5) {
                                    // Same 1 to 5 second schedule, here blocking the calling
                                    // thread.
                                    TimeUnit.SECONDS.sleep(i);
                                } else {
                                    TimeUnit.SECONDS.sleep(5);
                                }
                                continue;
                            } catch (InterruptedException ignore) {
                                continue;
                            }
                        }

                        if (log.isErrorEnabled()) {
                            log.error(" Effector実行失敗しました、Effectorデータをバックアップします。「" + k + "」 value:「" + ObjectUtils.toString(v.getRealFieldValue()) + "」", e);
                        }
                        Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
                        errorMap.put("errorType", "");
                        errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
                        try {
                            PersistService.saveEffectorData(null, v, errorMap);
                        } catch (Exception xe) {
                            if (log.isErrorEnabled()) {
                                log.error("Effectorデータをバックアップ失敗しました。「" + k + "」 value:「" + ObjectUtils.toString(v.getRealFieldValue()) + "」", xe);
                            }
                        }
                    }

                    break;

                }
            });
        }

    }
}
