/*
 * Adds one transition to a shared map of mutable states. with stores the source, target, event,
 * trigger kind and condition, and doBuild replays them through the fluent From, To, On and When
 * steps. on asks the source state to create the transition for the event and points it at the
 * target, and when attaches the condition to that transition.
 */
package jp.co.allatia.stateengine.builders;

import java.util.Map;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.state.MutableState;
import jp.co.allatia.stateengine.engine.transition.MutableTransition;
import jp.co.allatia.stateengine.engine.trigger.TriggerKind;
import jp.co.allatia.stateengine.model.condition.Condition;

public class TransitionBuilder<M extends StateEngine<M,S, T, C>,S, T, C>
		extends AbstractBuilder<MutableTransition<M,S, T, C>>
		implements From<M,S, T, C>, To<M,S, T, C>, On<M,S, T, C>, When<M,S, T, C> {
	/**
	 * States by ID, shared with the caller; both ends of the transition are looked up here through
	 * StateBuilder.getState.
	 */
	private final Map<S, MutableState<M,S, T, C>> states;

	private MutableState<M,S, T, C> sourceState;
	private MutableState<M,S, T, C> targetState;
	private MutableTransition<M,S, T, C> transition;
	private S sourceStateId;
	private S targetStateId;
	private T event;
	private TriggerKind kind;
	private Condition<C> condition;

	public TransitionBuilder(Map<S, MutableState<M,S, T, C>> states) {
		super();
		this.states = states;
	}

	/**
	 * The order from, to, on, when is required: on needs both states resolved, and when needs the
	 * transition that on created.
	 */
	@Override
	protected MutableTransition<M,S, T, C> doBuild() {
		// 登録
		from(sourceStateId).to(targetStateId).on(event, kind).when(condition);
		return transition;
	}

	@Override
	public When<M,S, T, C> when(Condition<C> condition) {
		transition.setCondition(condition);
		return this;
	}

	@Override
	public On<M,S, T, C> on(T event, TriggerKind kind) {
		// The transition is created by the source state itself, so it is registered on that state
		// rather than kept only in this builder.
		transition = sourceState.addTransitionOn(event, kind);
		transition.setTargetState(targetState);
		return this;
	}

	@Override
	public To<M,S, T, C> to(S stateId) {
		targetState = StateBuilder.getState(states, stateId);
		return this;
	}

	private From<M,S, T, C> from(S stateId) {
		sourceState = StateBuilder.getState(states, stateId);
		return this;
	}

	/**
	 * Returns null until on has run, normally during doBuild.
	 */
	public MutableTransition<M,S, T, C> getTransition() {
		return transition;
	}

	/**
	 * Only stores the values; nothing is resolved or registered until doBuild runs.
	 */
	public TransitionBuilder<M,S, T, C> with(S sourceStateId, S targetStateId, T event, TriggerKind kind, Condition<C> condition) {
		this.sourceStateId = sourceStateId;
		this.targetStateId = targetStateId;
		this.event = event;
		this.kind = kind;
		this.condition = condition;
		return this;
	}
}
