/*
 * Specialises the generic engine to String states and events with a CallContext, and uses the
 * transition lifecycle hooks mainly to write debug logs. processEvent records this engine in the
 * context's action-engine collection before handing the event to the superclass. A successful
 * transition also registers this machine id with the context through watchDatomEvent, which runs
 * whether or not debug logging is on. Every other hook only logs.
 */
package jp.co.allatia.stateengine.engine;

import com.google.common.collect.Sets;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.StateEngineConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * デフォルトのステートエンジン
 */
@SuppressWarnings("unchecked")
public class StandardStateEngine extends DefaultStateEngine<StandardStateEngine, String, String, CallContext<Object>> {

	private static final long serialVersionUID = -5905249008813338208L;

	public StandardStateEngine(
			StateEngineConfig<StandardStateEngine, String, String, CallContext<Object>> stateEngineConfig) {
		super(stateEngineConfig);
	}

	private static final Logger log = LogManager.getLogger(StandardStateEngine.class);

	/**
	 * ステートエンジンの実行前に発動する
	 * 
	 * @param fromState
	 * @param event
	 * @param context
	 */
	@Override
	protected void beforeTransitionBegin(String fromState, String event, CallContext<Object> context) {
		// Every log block is guarded, so the string concatenation and getter calls inside it run
		// only when debug logging is enabled.
		if (log.isDebugEnabled()) {
			log.debug("");
			log.debug("==========State処理開始===========");
			log.debug("      State ID：" + getStateEngineConfig().getMachineId());
			log.debug("      現在状態：" + getCurrentState());
			log.debug("      イベント：" + event);
		}
	}

	/**
	 * 状態遷移が成功すると発動する
	 * 
	 * @param fromState
	 * @param toState
	 * @param event
	 * @param context
	 */
	@Override
	protected void afterTransitionSucceeded(String fromState, String toState, String event, CallContext<Object> context) {
		// 状態が変わったマシンIDを監視対象に登録する
		context.watchDatomEvent(Sets.newHashSet(getMachineId()));

		// The watch registration above always runs; only the logging that follows depends on the
		// log level.
		if (log.isDebugEnabled()) {
			log.debug("");
			log.debug("==========状態遷移成功===========");
			log.debug("      prev状態：" + fromState);
			log.debug("      現在状態：" + getCurrentState());
			log.debug("      イベント：" + event);
		}
	}

	/**
	 * サブStateの初期化開始
	 * 
	 * @param parentState
	 *            親状態
	 * @param subEngine
	 *            サブStateエンジン
	 * @param event
	 * @param context
	 */
	protected void beforeSubStateEngineInitializeBegin(String parentState,
			DefaultStateEngine<StandardStateEngine, String, String, CallContext<Object>> subEngine, String event,
			CallContext<Object> context) {
		// Reads only subEngine for the log output; parentState, event and context are not used
		// here.
		if (log.isDebugEnabled()) {
			log.debug("");
			log.debug("==========サブ　State初期化開始===========");
			log.debug("      親状態：" + subEngine.getStateEngineConfig().getMachineId());
			log.debug("      サブマシンID：" + subEngine.getStateEngineConfig());
			log.debug("      サブマシン状態：" + subEngine.getCurrentState());
		}
	}

	/**
	 * サブStateの初期化終了
	 * 
	 * @param parentState
	 *            親状態
	 * @param subEngine
	 *            サブStateエンジン
	 * @param event
	 * @param context
	 */
	protected void afterSubStateEngineInitializeBegin(String parentState,
			DefaultStateEngine<StandardStateEngine, String, String, CallContext<Object>> subEngine, String event,
			CallContext<Object> context) {
		// Like the begin hook, this only logs and leaves engine and context unchanged.
		if (log.isDebugEnabled()) {
			log.debug("");
			log.debug("==========サブ　State初期化終了===========");
			log.debug("      親状態：" + subEngine.getStateEngineConfig().getMachineId());
			log.debug("      サブState ID：" + getCurrentState());
			log.debug("      サブState状態：" + subEngine.getCurrentState());
		}
	}

	/**
	 * 状態遷移が失敗すると発動する
	 * 
	 * @param fromState
	 * @param event
	 * @param context
	 */
	@Override
	protected void afterTransitionDeclined(String fromState, String event, CallContext<Object> context) {
		if (log.isDebugEnabled()) {
			if (log.isDebugEnabled()) {
				log.debug("==========状態遷移失敗===========");
				log.debug("      prev状態：" + fromState);
				log.debug("      現在状態：" + getCurrentState());
				log.debug("      イベント：" + event);
			}
		}
	}

	@Override
	protected void afterTransitionEnd(String fromState, String toState, String event, CallContext<Object> context) {
		if (log.isDebugEnabled()) {
			log.debug("");
			log.debug("==========State処理終了===========");
			log.debug("      State ID：" + getStateEngineConfig().getMachineId());
			log.debug("      現在状態：" + getCurrentState());
			log.debug("      イベント：" + event);
			// isGuarded is evaluated only when debug logging is on, so the guard check costs
			// nothing otherwise; when it returns true, an extra block reports the blocked state
			// and event.
			if (isGuarded(event, context)) {
				log.debug("      Stateがブロックされている。");
				log.debug("      現在状態：" + getCurrentState());
				log.debug("      イベント：" + event);
			}
		}
	}

	/**
	 * イベントの実行
	 * 
	 * @param event
	 * @param context
	 */
	@Override
	public void processEvent(String event, CallContext<Object> context) {
		// 実行中のstateエンジンのListに追加する
		if (!context.getActionEngine().contains(this)) {
			// The contains check keeps the engine from being added a second time when processEvent
			// is called again on it with the same context.
			context.getActionEngine().add(this);
		}
		// Registration happens before delegation, so this engine is already listed while the
		// superclass processes the event and runs the hooks above.
		super.processEvent(event, context);
	}

}
