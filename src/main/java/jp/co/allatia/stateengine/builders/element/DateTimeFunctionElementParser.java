/*
 * Recognises strings that match any of the date-time function patterns in LocalDateTimeConverter.
 * It turns each one into a LocalDateTime-typed DateTimeFuncReference and reports the DSL type
 * "datetime".
 */
package jp.co.allatia.stateengine.builders.element;

import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.DateTimeFuncReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateTimeConverter;

/**
 * 日時関数解析
 *
 */
public class DateTimeFunctionElementParser extends ElementParserFactory {

    /**
     * コンストラクタ
     *
     * @param inputObject YAMLの入力オブジェクト
     * @param dslModel DSLのモデル
     * @param dslConfig DSLのコンフィグ
     */
    public DateTimeFunctionElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    /**
     * 日時関数解析
     *
     */
    @Override
    protected void parser() {
        String str = (String) inputObject;
        // Spaces are removed so the function text reaches DateTimeFuncReference in compact form.
        str = DslParserUtils.deleteSpace(str);
        this.inference = new DateTimeFuncReference<>(str, LocalDateTime.class);
    }

    public static boolean isDateTimeFunction(Object inputObject) {
        if (inputObject instanceof String) {
            // find() is used, so a pattern that matches any part of the string is enough. The
            // first matching pattern returns true, and non-string input always gives false.
            for (Pattern p : LocalDateTimeConverter.DATETIME_FUNCTION_STR) {
                final Matcher m = p.matcher((String) inputObject);
                if (m.find()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new  AttributeClazz();
        az.setDefTypeName("datetime");
        return az;
    }
}
