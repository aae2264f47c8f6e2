/*
 * Keeps each thread's own current state, previous state and status for every machine, keyed by
 * machine id, so engines running on different threads do not see each other's values.
 */
package jp.co.allatia.stateengine.engine;

import com.google.common.collect.Maps;

import java.util.Map;

public class ThreadLocalStateData<S> {

	private ThreadLocalStateData() {

	}

	private static ThreadLocal<ThreadLocalStateData> holder = new ThreadLocal<ThreadLocalStateData>();

	/**
	 * Creates the instance on the first call in a thread and stores it in the ThreadLocal; later
	 * calls on that thread return the same object.
	 */
	public static ThreadLocalStateData getThreadInstance() {
		ThreadLocalStateData td = holder.get();
		if (null == td) {
			td = new ThreadLocalStateData();
			holder.set(td);
		}
		return td;
	}

	private Map<String, S> currentState = Maps.newHashMap();

	private Map<String, S> preState = Maps.newHashMap();

	private Map<String, StateEngineStatus> status = Maps.newHashMap();

	/**
	 * Returns null for a machine id with no recorded value, as do the other getters.
	 */
	public S getCurrentState(String machineId) {
		return currentState.get(machineId);
	}

	public void setCurrentState(String machineId, S currentState) {
		this.currentState.put(machineId, currentState);
	}

	public S getPreState(String machineId) {
		return preState.get(machineId);
	}

	public void setPreState(String machineId, S preState) {
		this.preState.put(machineId, preState);
	}

	public StateEngineStatus getStatus(String machineId) {
		return status.get(machineId);
	}

	public void setStatus(String machineId, StateEngineStatus status) {
		this.status.put(machineId, status);
	}
}
