/*
 * Evaluates to the current state of the state engine named at construction, looking the engine up
 * in the call context's operator store.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.collections.CollectionUtils;

/**
 * 現在状態参照参照ModelObject
 */
public class CurrentStateReference implements Inference<CallContext<Object>> {

    private static final long serialVersionUID = -3643022868911402870L;

    private String stateName;


    /**
     * コンストラクタ
     *
     * @param stateName ステート名
     */
    public CurrentStateReference(String stateName) {
        this.stateName = stateName;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        StateEngine engine = (StateEngine) context.getOperatorStore().get(stateName);
        if (engine == null) {
            // When the engine is not yet in the store, readAllRelationState is asked to load it
            // and the lookup is repeated; the code relies on that call registering the engine
            // under the same name.
            context.readAllRelationState(stateName);
            engine = (StateEngine) context.getOperatorStore().get(stateName);
        }
        return engine.getCurrentState();
    }

    protected boolean isInitializeAble(StateEngine<StandardStateEngine, String, String, CallContext<Object>> fsm) {
        // True when the engine's parent state engine collection is null or empty, meaning the
        // engine has no parent.
        return CollectionUtils.isEmpty(fsm.getStateEngineConfig().getParentStateEngine());
    }
}
