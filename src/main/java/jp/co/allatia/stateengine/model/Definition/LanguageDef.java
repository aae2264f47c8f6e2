/*
 * Maps keys to English DSL names through one static map, shared by the whole process, that callers
 * fill via getLanguageValueKeyMap.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.util.Map;

public final class LanguageDef {
    private static Map<String, String> languageValueKeyMap = Maps.newHashMap();

    public static Map<String, String> getLanguageValueKeyMap() {
        return languageValueKeyMap;
    }

    /**
     * Looks up the trimmed key but falls back to the untrimmed input: with {"a"="b"}, " a " gives
     * "b" and " c " gives " c "; a null key throws NullPointerException.
     */
    public static String getEnglishDslName(String key) {
        String dslName = getLanguageValueKeyMap().get(key.trim());
        if (dslName == null) {
            return key;
        }
        return dslName;
    }
}
