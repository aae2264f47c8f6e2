package jp.co.allatia.stateengine.starter.thread;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.allatia.stateengine.performance.AllatiaProperties;

/**
 * RejectedExecutionHandlerの実装クラス
 *
 */
public class FluxRejectedExecutionHandler implements RejectedExecutionHandler {

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		// A rejected task is dropped without notice once the executor is shut down.
		while (!executor.isShutdown()) {
			try {

				// The wait is measured in microseconds. The task is then offered to the queue
				// again, and if the queue is still full the wait repeats, so the loop lasts
				// while the pool stays full.
				TimeUnit.MICROSECONDS
						.sleep(AllatiaProperties.getEffect_rejectedRetryInterval());
			} catch (InterruptedException e) {
				// 何もしない
			}
			if (executor.getQueue().offer(r)) {
				return;
			}
		}
	}

}
