/*
 * Concrete state engine with String states and String events, called with a CallContext and built
 * from a StateEngineConfig handed to the DefaultStateEngine superclass. Most hooks only write
 * debug logs of the machine id, states and event around a transition. Two have effects.
 * processEvent registers the engine with the context's action engine before the superclass handles
 * the event, and a successful transition reports the machine id to the context through
 * watchDatomEvent.
 */
package jp.co.allatia.stateengine.engine;

import com.google.common.collect.Sets;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.StateEngineConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// @formatter:off
/**
 * フロー定義念じられるデフォルトのマシン定義です。
 * 
 */
// @formatter:on
public class StandardStateEngine
        extends DefaultStateEngine<StandardStateEngine, String, String, CallContext<Object>>
{
    private static final long serialVersionUID = -5905249008813338208L;

    // =============================================================================
    // コンストラクタ
    // =============================================================================
    public StandardStateEngine(
            StateEngineConfig<StandardStateEngine, String, String, CallContext<Object>> stateEngineConfig)
    {
        // The config passed here supplies the machine id that the hooks log and report.
        super(stateEngineConfig);
    }

    // =============================================================================
    // ロジック
    // =============================================================================
    /**
     * ロガー
     */
    private static final Logger log = LoggerFactory.getLogger(StandardStateEngine.class);

    /**
     * stateEngine情報を処理する前に⇒stateに遷移する前
     * 
     * @param fromState 現在状態
     * @param event イベント
     * @param context 呼び出しコンテクスト
     */
    @Override
    protected void beforeTransitionBegin(String fromState, String event,
            CallContext<Object> context)
    {
        // Runs before the transition, so getCurrentState still returns the state the event is
        // applied to.
        if (log.isDebugEnabled())
        {
            log.debug("");
            log.debug("==========State処理開始===========");
            log.debug("      State ID：" + this.getStateEngineConfig().getMachineId());
            log.debug("      現在状態：" + (String) getCurrentState());
            log.debug("      イベント：" + event);
        }
    }

    /**
     * stateEngine情報の処理が終わった後⇒stateに遷移成功後
     * 
     * @param fromState 現在状態
     * @param toState 遷移後状態
     * @param event イベント
     * @param context 呼び出しコンテクスト
     */
    @Override
    protected void afterTransitionSucceeded(String fromState, String toState, String event,
            CallContext<Object> context)
    {
        // Runs at every log level, unlike the logging below. The set passed holds only this
        // engine's machine id.
        context.watchDatomEvent(Sets.newHashSet(getMachineId()));

        if (log.isDebugEnabled())
        {
            log.debug("");
            log.debug("==========状態遷移成功===========");
            log.debug("      prev状態：" + fromState);
            // After success, getCurrentState returns the new state, while fromState keeps the one
            // that was left.
            log.debug("      現在状態：" + (String) getCurrentState());
            log.debug("      イベント：" + event);
        }
    }

    /**
     * サブstate初期化開始前
     * 
     * @param parentState 親状態
     * @param subEngine サブマシン呼出
     * @param event イベント
     * @param context 呼び出しコンテクスト
     */
    protected void beforeSubStateEngineInitializeBegin(String parentState,
            DefaultStateEngine<StandardStateEngine, String, String, CallContext<Object>> subEngine,
            String event, CallContext<Object> context)
    {
        // Both sub-engine hooks only log. They read the machine id, config and current state from
        // the sub-engine passed in.
        if (log.isDebugEnabled())
        {
            log.debug("");
            log.debug("==========サブ　State初期化開始===========");
            log.debug("      親状態：" + subEngine.getStateEngineConfig().getMachineId());
            log.debug("      サブマシンID：" + subEngine.getStateEngineConfig());
            log.debug("      サブマシン状態：" + subEngine.getCurrentState());
        }
    }

    /**
     * サブstate初期化開始後
     * 
     * @param parentState 親状態
     * @param subEngine サブマシン呼出
     * @param event イベント
     * @param context 呼び出しコンテクスト
     */
    protected void afterSubStateEngineInitializeBegin(String parentState,
            DefaultStateEngine<StandardStateEngine, String, String, CallContext<Object>> subEngine,
            String event, CallContext<Object> context)
    {
        if (log.isDebugEnabled())
        {
            log.debug("");
            log.debug("==========サブ　State初期化終了===========");
            log.debug("      親状態：" + subEngine.getStateEngineConfig().getMachineId());
            // getCurrentState here reads this parent engine, not the sub-engine; the sub-engine's
            // state is logged on the next line.
            log.debug("      サブState ID：" + (String) getCurrentState());
            log.debug("      サブState状態：" + subEngine.getCurrentState());
        }
    }

    /**
     * 状態遷移失敗
     * 
     * @param fromState 現在状態
     * @param event イベント
     * @param context 呼び出しコンテクスト
     */
    @Override
    protected void afterTransitionDeclined(String fromState, String event,
            CallContext<Object> context)
    {
        // Only logs. It prints the state the event was applied to and the state read from the
        // engine after the decline.
        if (log.isDebugEnabled())
        {
            if (log.isDebugEnabled())
            {
                log.debug("==========状態遷移失敗===========");
                log.debug("      prev状態：" + fromState);
                log.debug("      現在状態：" + (String) getCurrentState());
                log.debug("      イベント：" + event);
            }
        }
    }

    /**
     * stateEngine情報の処理が終わった後⇒stateに遷移後
     * 
     * @param fromState 現在状態
     * @param toState 遷移後状態
     * @param event イベント
     * @param context 呼び出しコンテクスト
     */
    @Override
    protected void afterTransitionEnd(String fromState, String toState, String event,
            CallContext<Object> context)
    {
        if (log.isDebugEnabled())
        {
            log.debug("");
            log.debug("==========State処理終了===========");
            log.debug("      State ID：" + this.getStateEngineConfig().getMachineId());
            log.debug("      現在状態：" + (String) getCurrentState());
            log.debug("      イベント：" + event);

            // isGuarded is evaluated only when debug logging is on, so it is not called at all in
            // runs without debug output.
            if (isGuarded(event, context))
            {
                log.debug("      Stateがブロックされている。");
                log.debug("      現在状態：" + (String) getCurrentState());
                log.debug("      イベント：" + event);
            }
        }
    }

    // =============================================================================
    // 実装
    // =============================================================================
    /**
     * イベント実行
     * 
     * @param event イベント
     * @param context 呼び出しコンテクスト
     */
    @Override
    public void processEvent(String event, CallContext<Object> context)
    {
        // ActionEngineにStateEngineを登録する
        if (!context.getActionEngine().contains(this))
        {
            // ActionEngineにStateEngine登録
            context.getActionEngine().add(this);
        }

        // The contains check before this adds the engine to the context's action engine at most
        // once, even when several events pass through the same context. The engine is therefore
        // registered before the superclass handles the event.
        super.processEvent(event, context);
    }

}
