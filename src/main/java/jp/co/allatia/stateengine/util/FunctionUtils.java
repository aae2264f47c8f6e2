/*
 * Guards DSL function calls: errorWhenEmpty throws a DslParserException naming the function when
 * its parameter text is missing, so parsing stops at that call.
 */
package jp.co.allatia.stateengine.util;

import jp.co.allatia.stateengine.exceptions.DslParserException;

import org.apache.commons.lang.StringUtils;

/**
 * 関数のユーティリティクラス
 */
public class FunctionUtils {
    private FunctionUtils() {
    };

    /**
     * 関数のパラメータが空の場合
     * 
     * @param functionName
     *            関数名
     * @param parameterStr
     *            パラメータ
     */
    public static void errorWhenEmpty(String functionName, String parameterStr) {
        // Only null or a zero-length string fails here; whitespace such as " " passes.
        if (StringUtils.isEmpty(parameterStr)) {
            throw new DslParserException("「" + functionName
                    + "」関数のパラメータ未設定です。");
        }
    }
}
