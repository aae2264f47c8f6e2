/*
 * Holds two fixed sets of reserved DSL words, data type names and component names, filled once
 * when the class loads, and answers whether a given name is one of them.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Sets;

import java.util.Set;

public class DslKeyWordUtils {

    /**
     * Names of value types a DSL definition may declare; looked up together with the component
     * names.
     */
    public static Set<String> dslDataType = Sets.newHashSet();

    public static Set<String> dslCompo = Sets.newHashSet();

    static {
        dslDataType.add("number");
        dslDataType.add("string");
        dslDataType.add("zenkaku");
        dslDataType.add("hiragana");
        dslDataType.add("katakana");
        dslDataType.add("an");
        dslDataType.add("ans");
        dslDataType.add("enum");
        dslDataType.add("regexp");
        dslDataType.add("date");
        dslDataType.add("datetime");
        dslDataType.add("bool");
        dslDataType.add("struct");

        dslDataType.add("map");
        dslDataType.add("list");

        dslCompo.add("rule");
        dslCompo.add("state");
        dslCompo.add("collect");
        dslCompo.add("read");
        dslCompo.add("persister");
        dslCompo.add("persist");
        dslCompo.add("effector");
        dslCompo.add("effect");
        dslCompo.add("event");
        dslCompo.add("datom");
        dslCompo.add("type");

        dslCompo.add("readBigQuery");
        dslCompo.add("readBigQueryLegacy");

        dslCompo.add("effectMySQL");
    }

    /**
     * Matching is exact and case-sensitive, so "number" gives true but "Number" gives false; a
     * null name gives false.
     */
    public static boolean isLegalKeyword(String name) {
        return dslDataType.contains(name) || dslCompo.contains(name);
    }
}
