/*
 * Matches a whole non-blank string against a regular expression that is compiled again on every
 * call.
 */
package jp.co.allatia.stateengine.util;

import java.util.regex.Pattern;

/**
 * 正規表現ユーティリティ.
 */
public final class RegexUtils {

    private RegexUtils() {
    }

    /**
     * 文字列全体が正規表現に一致するか判定する。null・空白のみの文字列はfalse。
     */
    public static boolean Regular(String str, String pattern) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        // An invalid pattern throws PatternSyntaxException, but only for non-blank input.
        return Pattern.compile(pattern).matcher(str).matches();
    }
}
