/*
 * Returns the full creation timestamp of the call context's current event, or null when the
 * context holds no event.
 */
package jp.co.allatia.stateengine.model.reference.func;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Event;

public class eventTimeReferenve implements Inference<CallContext<Object>>{

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3552641091527481454L;

	@Override
	public Object execute(CallContext<Object> context) {
		Event event = context.getCurrentEvent();
		// A present event lacking createTime raises StateEngineException with
		// ErrorKind.INPUT_EVENT_ERROR and the event name in the message.
		if (event != null && event.getCreateTime() == null) {
			throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR, event.getEventName() + "にcreateTime未設定");
		}
		return event == null ? null:event.getCreateTime();
	}


}
