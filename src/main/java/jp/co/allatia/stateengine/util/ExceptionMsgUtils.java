/*
 * Always throws an INPUT_EVENT_ERROR StateEngineException saying that an event item's data type
 * differs from its defined type.
 */
package jp.co.allatia.stateengine.util;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;

public class ExceptionMsgUtils {

	public static void throwDataTypeException(String name, String defType, String dataType) {
		throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR, "投入イベントデータとイベント定義合わないです。「"
				+ name + "」 定義型：「" + defType + "」 データ型：「" + dataType + "」");
	}

}
