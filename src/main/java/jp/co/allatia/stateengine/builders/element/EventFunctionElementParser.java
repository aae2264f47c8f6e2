/*
 * Recognises the eventDate() and eventTime() functions and turns them into function references.
 * The static test decides whether this parser is chosen at all; parser() then sets both the
 * inference and the Java class behind the return type.
 */
package jp.co.allatia.stateengine.builders.element;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.eventDateReference;
import jp.co.allatia.stateengine.model.reference.func.eventTimeReferenve;
import jp.co.allatia.stateengine.util.TypeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFunctionElementParser extends ElementParserFactory {

    private static final Logger log = LoggerFactory.getLogger(EventFunctionElementParser.class);


    //eventDateの右辺からdate型に変換する用
    public static Pattern EVENT_DATE_FUNC = Pattern.compile("eventDate\\((\\s*)\\)$");

    //eventTimeの右辺からdatetime型に変換する用
    public static Pattern EVENT_TIME_FUNC = Pattern.compile("eventTime\\((\\s*)\\)$");

    /**
     * LocalDate for eventDate() and LocalDateTime for eventTime(); getReturnType maps it to a DSL
     * type name.
     */
    private Class<?> returnClazz;

    public EventFunctionElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig){
        super(inputObject, dslModel, dslConfig);
    }

    @Override
    protected void parser(){
        // eventDate()
        if(isEventDate((String)inputObject)){
            inference = new eventDateReference();
            returnClazz = LocalDate.class;
        }
        //eventTime()
        if(isEventTime((String)inputObject)){
            inference = new eventTimeReferenve();
            returnClazz = LocalDateTime.class;
        }
    }

    //eventDate() / eventTime()
    public static boolean isEventFunction(Object inputObject){
        // Only String input can match; other objects return false.
        if(inputObject instanceof String) {
            Matcher  matcher = EVENT_DATE_FUNC.matcher((String) inputObject);
            if(matcher.find()) {
                return true;
            }
            matcher = EVENT_TIME_FUNC.matcher((String) inputObject);
            if(matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * eventDate()かどうかを判定する
     * @param str
     * @return
     */
    private boolean isEventDate(String str){
        return str.trim().startsWith("eventDate()");
    }

    /**
     * eventTime()かどうかを判定する
     * @param str
     * @return
     */
    private boolean isEventTime(String str){
        return str.trim().startsWith("eventTime()");
    }


    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName(TypeUtils.getDslTypeNameFromClazz(returnClazz));
        return az;
    }

}
