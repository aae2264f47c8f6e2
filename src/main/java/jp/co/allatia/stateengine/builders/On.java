/*
 * Single-method step: given a Condition over C, it returns a When keeping the same M, S, T and C
 * parameters.
 */
package jp.co.allatia.stateengine.builders;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.model.condition.Condition;

public interface On<M extends StateEngine<M, S, T, C>, S, T, C> {

    When<M, S, T, C> when(Condition<C> condition);
}
