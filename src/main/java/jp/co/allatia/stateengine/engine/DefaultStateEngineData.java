/*
 * Stores per-engine state. The state definitions are fixed at construction, while current state,
 * previous state and status are read and written through ThreadLocalStateData.getThreadInstance()
 * under the machine id. Two instances with the same machine id therefore read and write the same
 * values there. read() and write() both return this object, so the Reader and Writer split is only
 * a narrowing of the interface.
 */
package jp.co.allatia.stateengine.engine;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import jp.co.allatia.stateengine.engine.state.State;

public class DefaultStateEngineData<M extends StateEngine<M, S, T, C>, S, T, C>
        implements StateEngineData<M, S, T, C>, StateEngineData.Reader<M, S, T, C>, StateEngineData.Writer<M, S, T, C>, Serializable {

    private static final long serialVersionUID = 4607404137278558129L;

    private final Map<S, State<M, S, T, C>> states;
    private final S initialStateId;
    private final String machineId;

    public DefaultStateEngineData(
            Map<S, State<M, S, T, C>> states,
            S initialStateId,
            String machineId) {
        // A read-only view: this class cannot change the map, but later changes to the caller's
        // map still show through.
        this.states = Collections.unmodifiableMap(states);
        this.initialStateId = initialStateId;
        this.machineId = machineId;
    }

    @Override
    public Reader<M, S, T, C> read() {
        return this;
    }

    @Override
    public Writer<M, S, T, C> write() {
        return this;
    }

    @Override
    public void currentState(S currentStateId) {
        ThreadLocalStateData.getThreadInstance().setCurrentState(machineId, currentStateId);
    }

    @Override
    public S currentState() {
        S currentState = (S) ThreadLocalStateData.getThreadInstance().getCurrentState(machineId);
        // When nothing is stored, including after currentState(null), the engine reads as being in
        // its configured initial state.
        return currentState != null ? currentState : initialStateId;
    }

    @Override
    public State<M, S, T, C> currentRawState() {
        S currentState = currentState();
        return currentState != null ? rawStateFrom(currentState) : null;
    }

    @Override
    public State<M, S, T, C> rawStateFrom(S stateId) {
        if (stateId == null) {
            return null;
        }

        State<M, S, T, C> rawState = orginalStates().get(stateId);
        // An id that is not in the map gives null; otherwise the stored State's getThis() is
        // returned.
        return rawState != null ? rawState.getThis() : null;
    }

    private Map<S, State<M, S, T, C>> orginalStates() {
        return states;
    }


    @Override
    public void preState(S preState) {
        ThreadLocalStateData.getThreadInstance().setPreState(machineId, preState);
    }

    @Override
    public S preState() {
        return (S) ThreadLocalStateData.getThreadInstance().getPreState(machineId);
    }

    @Override
    public void status(StateEngineStatus status) {
        ThreadLocalStateData.getThreadInstance().setStatus(machineId, status);
    }

    @Override
    public StateEngineStatus status() {
        StateEngineStatus status = ThreadLocalStateData.getThreadInstance().getStatus(machineId);

        // A missing status reads as NOT_INITIALIZED.
        return status == null ? StateEngineStatus.NOT_INITIALIZED : status;
    }

}
