/*
 * Keeps one Jackson ObjectMapper for the whole process, set up once when the class loads, and uses
 * it to turn objects into JSON text and JSON text back into objects. Java time values are written
 * as text rather than numbers. Decimals are kept exact both ways. Any failure is rethrown as
 * StateEngineException: writing failures as OTHER_ERROR, reading failures as INPUT_EVENT_ERROR,
 * each carrying the offending input in its message.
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
    static {
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // BigDecimal values are written without exponent, so 1E+3 comes out as 1000.
        mapper.configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true);
        // Untyped floating numbers are read as BigDecimal, so 0.1 keeps its exact decimal digits
        // instead of becoming a double.
        mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    }
    
    private JacksonUtils() {
        
    }

    public static String writeValueAsString(Object input){
        try {
            return mapper.writeValueAsString(input);
        } catch (JsonProcessingException e) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR,"jason文字列変換失敗。「"+input+"」", e);
        }
    }
    
    public static Object readStringAsObject(String string, Class<?> parametrized, Class<?>... parameterClasses) {
        // The raw class is combined with its type arguments, so List.class with String.class reads
        // the text as List<String>.
        JavaType javaType = mapper.getTypeFactory().constructParametricType(parametrized, parameterClasses);
        try {
            return mapper.readValue(string, javaType);
        } catch (IOException e) {
            throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR, "「"+string + "」をイベントリストに変換失敗,Jason文字列イレギュラー。", e);
        }
    }
    
    public static Object readStringAsObject(String string, Class<?> parametrized) {
        try {
            return mapper.readValue(string, parametrized);
        } catch (IOException e) {
            throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR, "「"+string + "」をイベントリストに変換失敗,Jason文字列イレギュラー。", e);
        }
    }

}
