/*
 * Evaluates to the pre-transition state (getPreState) of the state engine named at construction,
 * looking the engine up in the call context's operator store.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.collections.CollectionUtils;

/**
 * 遷移前状態参照ModelObject
 */
public class PrevStateReference implements Inference<CallContext<Object>> {

    private static final long serialVersionUID = -4043594487970421933L;

    private String stateName;


    /**
     * コンストラクタ
     *
     * @param stateName ステート名
     */
    public PrevStateReference(String stateName) {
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
        return engine.getPreState();
    }

    protected boolean isInitializeAble(StateEngine<StandardStateEngine, String, String, CallContext<Object>> fsm) {
        // True when the engine's parent state engine collection is null or empty, meaning the
        // engine has no parent.
        return CollectionUtils.isEmpty(fsm.getStateEngineConfig().getParentStateEngine());
    }
}
