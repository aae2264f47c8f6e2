/*
 * Runs each effector handler from a key-to-handler multimap as its own task on the given executor,
 * and retries a failing handler with a growing pause. onEffector only submits the tasks and then
 * returns. The futures are not kept, so outcomes show up only in the logs and in the backup. A
 * task that has used up the configured retry count passes the handler and the failure's stack
 * trace to PersistService for backup, then ends.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Effector用のクラス
 *
 */
public class FeatureEffector {
	/**
	 * ログ
	 */
	private static final Logger log = LogManager.getLogger(FeatureEffector.class);

	private FeatureEffector() {

	}

	/**
	 * Effectorの発火処理
	 *
	 */
	public static void onEffector(
			Multimap<String, AgendaHandler> effectorAgenda,
			ListeningExecutorService listeningExecutor) {

		// Each key/handler pair becomes a separate task, so a key with several handlers submits
		// several tasks.
		effectorAgenda.forEach((String key, AgendaHandler h) -> {
			listeningExecutor.submit(new Callable<Void>() {
				@Override
				public Void call() {
					// retry counts the retries left and retried the retries done. A retry setting of
					// 0 or less means the first failure goes straight to backup.
					int retry = AllatiaProperties.getEffectRetryTimes();
					int retried = 0;
					do {
						try {
							// s stays 0 when performance logging is off, and the timing log below
							// is then skipped too.
							long s = 0L;
							 if(AllatiaProperties.isPerformanceLogEnabled) {
							 s = System.nanoTime();
							 }
							h.execute();

							if (retried > 1) {
								if (log.isWarnEnabled()) {
									log.warn("Effector発火処理" + " 「" + retried
											+ "」" + " 回目リトライ終了しました。");
								}

							}
							 if(AllatiaProperties.isPerformanceLogEnabled) {
							 LogUtils.log4IoOutPut(s,"plugin", "effector");
							 }
							// Success leaves the loop; the only other exit is the break after the
							// backup.
							break;
						} catch (Exception e) {
							if (retry <= 0) {
								if (log.isErrorEnabled()) {
									log.error(
											" Efftctor実行失敗しました、Efftctorデータをバックアップします。"
													+ "「" + key
													+ "」" + " value:" + "「"
													+ ObjectUtils.toString(h
															.getRealFieldValue())
													+ "」", e);
								}

								// エラー情報を付けてEffectorデータをバックアップ
								Map<String, String> errorMap = Maps
										.newHashMapWithExpectedSize(2);
								errorMap.put("errorType", "");
								errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
								try {
									// A failed backup is logged and caught here, so the task still
									// ends instead of retrying again.
									PersistService.saveEffectorData(null, h,
											errorMap);

								} catch (Exception xe) {
									if (log.isErrorEnabled()) {
										log.error(
												"Efftctorデータをバックアップ失敗しました。" + "「"
														+ key + "」"
														+ " value:" + "「"
														+ ObjectUtils.toString(h
																.getRealFieldValue())
														+ "」", xe);
									}
								}
								break;

							} else {
								if (log.isWarnEnabled()) {
									log.warn("Effector発火処理" + " 「" + ++retried
											+ "」" + " 回目リトライ開始します。");
								}
								retry--;
								try {
									// The pause grows by one second per retry and stops growing at
									// five. With a setting of 7 the pauses are 1, 2, 3, 4, 5, 5
									// and 5 seconds, and the eighth failure goes to backup.
									if (retried <= 5) {
										TimeUnit.SECONDS
												.sleep(retried);
									} else {
										TimeUnit.SECONDS.sleep(5);
									}

								} catch (InterruptedException e1) {
									// 何もしない
								}
							}
						}
					} while (true);
					return null;
				}
			});

		});

	}

}
