/*
 * Converts between Java objects and JSON text through one shared Jackson mapper that understands
 * java.time types. The mapper is tuned once in the static block, so all three methods use the same
 * settings. Write failures are reported as OTHER_ERROR and read failures as INPUT_EVENT_ERROR,
 * each wrapped in StateEngineException with the input in the message.
 */
package jp.co.allatia.stateengine.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;

public class JacksonUtils {
	private static ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

	private JacksonUtils() {
	}

	static {
		// The field initializer runs before this block in textual order, so the mapper already
		// exists here. Dates are written as ISO text rather than numbers, BigDecimal is written
		// without an exponent (1E+3 becomes 1000), and JSON floats are read as BigDecimal, which
		// keeps digits a double would round.
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		mapper.configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true);
		mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
	}

	// オブジェクトをＪＳＯＮ文字列に変更
	public static String writeValueAsString(Object input) {
		try {
			String string = mapper.writeValueAsString(input);
			return string;
		} catch (JsonProcessingException e) {
			throw new StateEngineException(ErrorKind.OTHER_ERROR, "jason文字列変換失敗。「" + input + "」", e);
		}
	}

	// ＪＳＯＮ文字列をオブジェクトに変更
	public static Object readStringAsObject(String string, Class<?> parametrized, Class<?>... parameterClasses) {
		// Builds a generic type so that, for example, (List.class, SomeClass.class) yields
		// List<SomeClass> and the elements are bound to that class.
		JavaType javaType = mapper.getTypeFactory().constructParametricType(parametrized, parameterClasses);
		Object ret = null;
		try {
			ret = mapper.<Object>readValue(string, javaType);
			return ret;
		} catch (IOException e) {
			throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
					"「" + string + "」をイベントリストに変換失敗,Jason文字列イレギュラー。", e);
		}
	}

	public static Object readStringAsObject(String string, Class<?> parametrized) {
		Object ret = null;
		try {
			// Only a raw class is given, so the elements of a generic target such as List come
			// back as Jackson's default maps and lists.
			ret = mapper.<Object>readValue(string, parametrized);
			return ret;
		} catch (IOException e) {
			throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
					"「" + string + "」をイベントリストに変換失敗,Jason文字列イレギュラー。", e);
		}
	}

}
