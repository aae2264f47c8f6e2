/*
 * Builder step that takes a target state and returns the next To step.
 */
package jp.co.allatia.stateengine.builders;

import jp.co.allatia.stateengine.engine.StateEngine;

public interface From<M extends StateEngine<M, S, T, C>, S, T, C> {
	To<M, S, T, C> to(final S toState);

}
