/*
 * Recognises date or date-time strings, which may be wrapped in an engine marker, as well as Date,
 * LocalDate and LocalDateTime objects. It converts them to a constant of the matching Java type.
 * isDateFormat decides acceptance, and getDateTypeClazz picks the target class for both conversion
 * and the reported DSL type.
 */
package jp.co.allatia.stateengine.builders.element;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.TypeUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateTimeConverter;

/**
 * 日付フォーマット解析
 *
 */
public class DateStringElementParser extends ElementParserFactory {

    /**
     * コンストラクタ
     *
     * @param inputObject YAMLの入力オブジェクト
     * @param dslModel DSLのモデル
     * @param dslConfig DSLのコンフィグ
     */
    public DateStringElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    /**
     * 日付フォーマット解析
     *
     */
    @Override
    protected void parser() {

        // The target class is chosen from the raw input before the input field is replaced with
        // its unwrapped form.
        Class<?> targetTypeClazz = getDateTypeClazz(inputObject);
        
        if (inputObject instanceof String) {
            // Replacing the field means a later getReturnType call sees the unwrapped string.
            inputObject = DslStringUtils.getOrignalYamlDateString((String) inputObject);
        }
        Object date = TypeConverter.convert(inputObject).to(targetTypeClazz);
        this.inference = new ConstantReference<>(date);
    }

    /**
     * Date formats are tried before date-time formats, so a string that parses as both becomes
     * LocalDate. Inputs of any other type give null.
     */
    protected Class<?> getDateTypeClazz(Object inputObject) {
        if (inputObject instanceof String && isDateTypeStr(inputObject)) {
            return LocalDate.class;
        } else if (inputObject instanceof String && isDateTimeTypeStr(inputObject)) {
            return LocalDateTime.class;
        } else if (inputObject instanceof java.util.Date) {
            return Date.class;
        } else if (inputObject instanceof LocalDate) {
            return LocalDate.class;
        } else if (inputObject instanceof LocalDateTime) {
            return LocalDateTime.class;
        }
        return null;
    }

    /**
     * 日付フォーマットかどうか抽出
     * 入力オブジェクトが日付または日時の文字列、
     * もしくはDate、LocalDate、LocalDateTimeインスタンスの場合、trueを返す
     *
     * @param inputObject YAMLの入力オブジェクト
     * @return boolean 判定結果
     */
    public static boolean isDateFormat(Object inputObject) {
        // A string must first pass isEngineDate, through either its marker wrapping or a direct
        // parse. It is then unwrapped and accepted if it parses as a date or a date-time.
        // Non-string inputs are judged only by their class.
        if (inputObject instanceof String) {
            if (isEngineDate(inputObject)) {
                inputObject = DslStringUtils.getOrignalYamlDateString((String) inputObject);
                if (isDateTypeStr(inputObject)) {
                    return true;
                } else if (isDateTimeTypeStr(inputObject)) {
                    return true;
                }
            }
        }
        if (inputObject instanceof java.util.Date) {
            return true;
        } else if (inputObject instanceof LocalDate) {
            return true;
        } else if (inputObject instanceof LocalDateTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries each date format in turn and returns true on the first successful parse. A parse that
     * throws counts as no match, and a value that matches no format gives false.
     */
    public static boolean isDateTypeStr(Object inputObject) {
        inputObject = DslStringUtils.getOrignalYamlDateString((String) inputObject);
        for (String format : LocalDateConverter.DATE_FORMAT_STRING) {
            LocalDate localDate = null;
            try {
                localDate = LocalDateUtils.parseLocalDate(inputObject.toString(), format);

            } catch (Exception ex) {
            }
            if (localDate != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same approach as isDateTypeStr, using the date-time formats of LocalDateTimeConverter.
     */
    public static boolean isDateTimeTypeStr(Object inputObject) {
        inputObject = DslStringUtils.getOrignalYamlDateString((String) inputObject);
        for (String format : LocalDateTimeConverter.DATETIME_FORMAT_STRING) {
            LocalDateTime localDateTime = null;
            try {
                localDateTime = LocalDateUtils.parseLocalDateTime((String) inputObject, format);
            } catch (Exception ex) {
            }
            if (localDateTime != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a string wrapped in the "allatia12345_" marker, with or without surrounding
     * double quotes, or one that already parses as a date or date-time.
     */
    private static boolean isEngineDate(Object inputObject) {
        if (inputObject instanceof String) {
            if (((String) inputObject).startsWith("\"allatia12345_") && ((String) inputObject).endsWith("allatia12345_\"")) {
                return true;
            }
            if (((String) inputObject).startsWith("allatia12345_") && ((String) inputObject).endsWith("allatia12345_")) {
                return true;
            }
            if (isDateTypeStr(inputObject)) {
                return true;
            }
            if (isDateTimeTypeStr(inputObject)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        // Reuses getDateTypeClazz on the current input field, so the type name follows the
        // unwrapped value left by parser().
        az.setDefTypeName(TypeUtils.getDslTypeNameFromClazz(getDateTypeClazz(inputObject)));
        return az;
    }

}
