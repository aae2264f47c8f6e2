/*
 * Fixes the default config's type parameters for StandardStateEngine: String states and events
 * with a CallContext<Object> context. The constructor only forwards the machine id and states, so
 * init() is not called here.
 */
package jp.co.allatia.stateengine.engine.config;

import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.state.State;

/**
 * ステートエンジンConfig
 */
public class StandStateEngineConfig extends
		DefaultStateEngineConfig<StandardStateEngine, String, String, CallContext<Object>> {

	private static final long serialVersionUID = -8156649512052869674L;

	public StandStateEngineConfig(String machineId,
			Map<String, State<StandardStateEngine, String, String, CallContext<Object>>> states) {
		super(machineId, states);
	}

}
