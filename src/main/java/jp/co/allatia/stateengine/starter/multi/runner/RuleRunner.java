/*
 * Runs one rule against a shared call context on a worker thread. When a boolean rule returns
 * true, it reports the rule's id through a queue shared with the code that started it. A false
 * result puts nothing on the queue.
 */
package jp.co.allatia.stateengine.starter.multi.runner;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.BlockingQueue;

import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.model.datom.Rule;
import jp.co.allatia.stateengine.model.datom.rule.BoolRule;
import jp.co.allatia.stateengine.model.datom.rule.ObjectRule;

/**
 * ルール起動スレッド.
 *
 */
public class RuleRunner implements Runnable {

	/** ルール実行結果キュー. */
	private BlockingQueue<Set<String>> q;

	/** コンテキスト. */
	private StandardCallContext context;

	/** ルール 実行対象. */
	private Rule rule;

	/**
	 * コンストラクター.
	 *
	 * @param q
	 *            ルール実行結果キュー
	 * @param context
	 *            コンテキスト
	 * @param rule
	 *            ルール 実行対象
	 */
	public RuleRunner(BlockingQueue<Set<String>> q, StandardCallContext context, Rule rule) {
		this.q = q;
		this.context = context;
		this.rule = rule;
	}

	/**
	 * 実行
	 */
	@Override
	public void run() {
		if (rule instanceof BoolRule) {
			// The result is cast and unboxed, so a rule that returns a non-Boolean value throws
			// here.
			boolean result = (boolean) rule.execute(context);
			if (result) {
				try {
					// The id is sent as a one-element set. put waits if the queue is bounded and
					// full.
					q.put(Sets.newHashSet(rule.getId()));
				} catch (InterruptedException e) {
					// The interrupt flag is set again so the thread's owner can still see it. The
					// id is not delivered in this case.
					Thread.currentThread().interrupt();
				}
			}
		} else if (rule instanceof ObjectRule) {

		}
	}

}
