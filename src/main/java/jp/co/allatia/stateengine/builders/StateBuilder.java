/*
 * Finds states by id in a map shared with the caller, creating and storing a DefaultState the
 * first time an id is seen. Every lookup also sets the state's status from the id text, so
 * repeated references to the same id return the same object.
 */
package jp.co.allatia.stateengine.builders;

import java.util.Map;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.DefaultState;
import jp.co.allatia.stateengine.engine.state.MutableState;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.state.StateStatus;

/**
 * State Parser
 */
public class StateBuilder<M extends StateEngine<M, S, T, C>, S, T, C> extends AbstractBuilder<State<M, S, T, C>> {

    /**
     * The caller owns this map, and getState adds any state it creates to it.
     */
    private final Map<S, MutableState<M, S, T, C>> states;
    private S stateId;

    /**
     *
     * @param states Maps to hold created states.This will be updated whenever a newly referenced state is defined.
     */
    public StateBuilder(Map<S, MutableState<M, S, T, C>> states) {
        this.states = states;
    }

    @Override
    protected State<M, S, T, C> doBuild() {

        return getState(states, stateId);
    }

    /**
     * This must be called before build: with no id set, getState calls toString on null and throws
     * NullPointerException.
     */
    public StateBuilder<M, S, T, C> with(S stateId) {
        this.stateId = stateId;
        return this;
    }

    public static <M extends StateEngine<M, S, T, C>, S, T, C> MutableState<M, S, T, C> getState(
            final Map<S, MutableState<M, S, T, C>> states,
            final S stateId) {
        MutableState<M, S, T, C> state = states.get(stateId);

        if (state == null) {
            state = new DefaultState<>(stateId);
            states.put(stateId, state);
        }
        // The status is reset on every lookup, including for states that already existed.
        state.setStateStatus(getStatetus(stateId.toString()));
        return state;
    }

    /**
     * Matching is exact and case-sensitive, so "Start" or "END" gives COMMON.
     */
    public static StateStatus getStatetus(String stateName) {
        if ("start".equals(stateName)) {
            return StateStatus.START;
        }
        if ("end".equals(stateName)) {
            return StateStatus.FINAL;
        }

        if ("guard".equals(stateName)) {
            return StateStatus.GUARD;
        }
        return StateStatus.COMMON;
    }

}
