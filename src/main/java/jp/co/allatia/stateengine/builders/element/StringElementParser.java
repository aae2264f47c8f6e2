/*
 * Turns a string literal wrapped in one of two marker tokens into a constant reference that holds
 * only the text between the markers. isString decides whether the input has that wrapped form,
 * with or without surrounding double or single quotes, and parser strips the markers.
 * getReturnType always reports the type name string.
 */
package jp.co.allatia.stateengine.builders.element;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;

import org.apache.commons.lang.StringUtils;

/**
 * 文字列形は登録メソッド
 *
 */
public class StringElementParser extends ElementParserFactory {

    /**
     * おreplaceの時に既存の文字列を除外する
     */
    private static final String INIT_STR = "fluxengineabcde_";

    /**
     * おreplaceの時に置き換えした文字列を除外する
     */
    private static final String SPACE_INIT_STR = "abcdefluxengine_";

    public StringElementParser(Object inputObject, DslModel dslModel, DslConfig config) {
        super(inputObject, dslModel, config);
    }

    /**
     * 解析
     */
    @Override
    protected void parser() {
        String str = ((String) inputObject);

        String localStr = null;
        // The kept text runs from just after the first marker to the start of the last one, so
        // quotes outside the markers are dropped: a double-quoted INIT_STR + abc + INIT_STR yields
        // abc. With only one marker the end falls before the start, and StringUtils.substring
        // returns an empty string. With no marker localStr stays null.
        if(str.indexOf(INIT_STR) != -1){
        	localStr = StringUtils.substring(str, str.indexOf(INIT_STR) + INIT_STR.length(), str.lastIndexOf(INIT_STR));
        } else if(str.indexOf(SPACE_INIT_STR) != -1){
        	localStr = StringUtils.substring(str, str.indexOf(SPACE_INIT_STR) + SPACE_INIT_STR.length(), str.lastIndexOf(SPACE_INIT_STR));
        }

        inference = new ConstantReference(localStr);
    }

    public static boolean isString(Object inputObject) {
        if (inputObject instanceof String) {
            // Every pattern is anchored at both ends. INIT_STR pairs with double quotes and
            // SPACE_INIT_STR with single quotes, and each marker also matches unquoted. Because .
            // does not match line terminators by default, text holding a line break fails all four
            // patterns.
            Pattern pattern = Pattern.compile("^\"" + INIT_STR + ".*" + INIT_STR + "\"$");
            Matcher matcher = pattern.matcher((CharSequence) inputObject);
            if (matcher.find()) {
                return true;
            }
            pattern = Pattern.compile("^" + INIT_STR + ".*" + INIT_STR + "$");
            matcher = pattern.matcher((CharSequence) inputObject);
            if (matcher.find()) {
                return true;
            }
            pattern = Pattern.compile("^'" + SPACE_INIT_STR + ".*" + SPACE_INIT_STR + "'$");
            matcher = pattern.matcher((CharSequence) inputObject);
            if (matcher.find()) {
                return true;
            }
            pattern = Pattern.compile("^" + SPACE_INIT_STR + ".*" + SPACE_INIT_STR + "$");
            matcher = pattern.matcher((CharSequence) inputObject);
            if (matcher.find()) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName("string");
        return az;
    }
}
