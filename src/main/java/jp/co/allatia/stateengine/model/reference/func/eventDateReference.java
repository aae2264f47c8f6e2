/*
 * Returns the creation date of the event currently held by the call context, or null when no event
 * is present.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Event;

public class eventDateReference implements Inference<CallContext<Object>>{

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4404246758721577352L;


	@Override
	public Object execute(CallContext<Object> context) {
		Event event = context.getCurrentEvent();
		// An event without a createTime is rejected as an input-event error naming the event,
		// instead of failing on toLocalDate().
		if (event != null && event.getCreateTime() == null) {
			throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR, event.getEventName() + "にcreateTime未設定");
		}
		return event == null ? null:event.getCreateTime().toLocalDate();
	}

}
