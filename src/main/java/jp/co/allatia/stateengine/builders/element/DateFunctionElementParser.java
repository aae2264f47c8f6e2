/*
 * Recognises strings that match any of the date-function patterns in LocalDateConverter. It turns
 * each one into a LocalDate-typed DateFuncReference and reports the DSL type "date".
 */
package jp.co.allatia.stateengine.builders.element;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.func.DateFuncReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateConverter;

/**
 * 日付関数解析
 *
 */
public class DateFunctionElementParser extends ElementParserFactory {


    /**
     * コンストラクタ
     *
     * @param inputObject YAMLの入力オブジェクト
     * @param dslModel DSLのモデル
     * @param dslConfig DSLのコンフィグ
     */
    public DateFunctionElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    /**
     * 日付関数解析
     *
     */
    @Override
    protected void parser() {
        String str = (String) inputObject;
        // Spaces are removed so the function text reaches DateFuncReference in compact form.
        str = DslParserUtils.deleteSpace(str);
        this.inference = new DateFuncReference<>(str, LocalDate.class);
    }

    public static boolean isDateFunction(Object inputObject) {
        if (inputObject instanceof String) {
            // find() is used, so a pattern that matches anywhere inside the string is enough. The
            // first matching pattern returns true.
            for (Pattern p : LocalDateConverter.DATE_FUNCTION_STR) {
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
        az.setDefTypeName("date");
        return az;
    }
}
