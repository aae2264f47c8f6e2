/*
 * Bundles everything one transition attempt needs: the engine, its data, the source state, the
 * trigger event, the caller's context and the outcome object. DefaultStateEngine.transition builds
 * one per attempt and hands it to the source state's tryTransition. It then reads the outcome it
 * kept a reference to, so the result flows back through that shared object rather than a return
 * value. Every field is set once in the constructor and only returned by the getters.
 */
package jp.co.allatia.stateengine.engine;

import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.transition.TransitionOutcome;

/**
 * {@link StateContext}の実装クラスです。
 *
 * @param <M> ステートエンジンタイプ
 * @param <S> ステートIDタイプ
 * @param <T> トリガータイプ
 * @param <C> コンテキストタイプ
 */
public class DefaultStateContext<M extends StateEngine<M, S, T, C>, S, T, C> implements StateContext<M, S, T, C> {

    private final StateEngine<M, S, T, C> stateEngine;
    private final StateEngineData<M, S, T, C> stateEngineData;
    private final State<M, S, T, C> sourceState;
    private final C context;
    private final T event;
    /**
     * The same instance the engine queries with isSucceeded and getTargetState after tryTransition
     * returns. It starts as not succeeded, so an attempt that never touches it counts as declined.
     */
    private final TransitionOutcome<M, S, T, C> result;

    /**
     * デフォルトコンストラクタ
     *
     * @param stateEngine     このコンテキストインスタンスを生成するStateEngine
     * @param stateEngineData このコンテキストインスタンスを生成するStateEngineのデータ
     * @param sourceState     遷移元State
     * @param event           Event
     * @param context         コンテキスト
     * @param result          遷移結果
     */
    public DefaultStateContext(StateEngine<M, S, T, C> stateEngine, StateEngineData<M, S, T, C> stateEngineData,
                               State<M, S, T, C> sourceState, T event,
                               C context, TransitionOutcome<M, S, T, C> result) {
        this.stateEngine = stateEngine;
        this.stateEngineData = stateEngineData;
        this.sourceState = sourceState;
        this.event = event;
        this.context = context;
        this.result = result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StateEngine<M, S, T, C> getStateEngine() {
        return this.stateEngine;
    }

    @Override
    public StateEngineData<M, S, T, C> getStateEngineData() {
        // Returns the engine's own data object, not a copy. Writes made through it change the
        // current state, previous state and status stored under that engine's machine id.
        return stateEngineData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public State<M, S, T, C> getSourceState() {
        return this.sourceState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public C getContext() {
        return this.context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getTrigger() {
        return this.event;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransitionOutcome<M, S, T, C> getResult() {
        return this.result;
    }

}
