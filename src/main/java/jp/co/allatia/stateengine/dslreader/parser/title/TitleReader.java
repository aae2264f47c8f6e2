/*
 * Classifies one DSL title and hands it to a subclass: "language" gets its own node, import titles
 * go to ImportTitleReader, and an optional export prefix is dropped. The leading keyword is then
 * checked, and persist/effect/read/collect go to AliasTitleReader while other keywords go to
 * CommonTitleReader. importFlg and exportFlg are only ever set to true, so they stay set for later
 * titles read through the same instance.
 */
package jp.co.allatia.stateengine.dslreader.parser.title;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.dslreader.parser.title.node.LanguageTitleNode;
import jp.co.allatia.stateengine.dslreader.parser.title.node.TitleNode;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.util.DslKeyWordUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

public class TitleReader {

    private String namespace;
    private boolean importFlg;
    private boolean exportFlg;

    public TitleReader(String namespace) {
        this.namespace = namespace;
    }

    public TitleNode read(String title) {
        //将title替换掉多个space成为一个space
        title = DslStringUtils.replaceMultiSpaceToOne(title);
        if (title.equals("language")) {
            return new LanguageTitleNode();
        }
        return parser(title);
    }

    /**
     * Default hook returning null; parser never calls it on this instance but builds a fresh
     * subclass and calls that one's override.
     */
    protected TitleNode execute(String title) {
        return null;
    }

    protected TitleNode parser(String title) {

        String orinalKey = title;

        // 处理import
        if (title.startsWith("import ")) {
            importFlg = true;
            return new ImportTitleReader(namespace).execute(title);
        }

        // 处理export
        if (title.startsWith("export ")) {
            exportFlg = true;
            // Only the prefix is removed, so "export persist A" is parsed as "persist A", while
            // the error messages below still quote the full original title.
            title = title.substring(title.indexOf("export ") + "export ".length());
        }

        String key = null;
        if (title.indexOf(" ") != -1) {
            key = title.substring(0, title.indexOf(" "));
        }

        if (!DslKeyWordUtils.isLegalKeyword(key)) {
            // A title without a space has no key and gets the unknown-type message; a key that
            // fails the check gets the bad-definition message naming it.
            if (key == null) {
                throw new DslParserException("「" + namespace + ".dsl" + "」にて文字列：「" + orinalKey + "」の型が不明です。");
            }
            throw new DslParserException("「" + namespace + ".dsl" + "」にて「" + key + "」の定義不正。文字列：「" + orinalKey + "」");
        }

        switch (key) {
            case "persist":
            case "effect":
            case "read":
            case "collect":
                return new AliasTitleReader(namespace).execute(title);
            default:
                return new CommonTitleReader(namespace).execute(title);
        }
    }

    public boolean isImport() {
        return importFlg;
    }

    public boolean isExport() {
        return exportFlg;
    }

    /**
     * 得到template 里面参数
     *
     * @param name not null
     * @return templateName
     */
    public static String getTemplateName(String name) {
        // The first <...> wins: "A<B,C>" yields "B,C", and "A" yields null.
        Matcher mat = Pattern.compile("(<[^>]*>)").matcher(name);
        if (mat.find()) {
            return (mat.group().substring(mat.group().indexOf("<") + 1, mat.group().indexOf(">")));
        }
        return null;
    }

    /**
     * 得到没有模板参数的名字
     *
     * @param name not null
     * @return name without template parameter
     */
    public static String getNameWithoutTemplateName(String name) {
        // Everything from the first "<" on is dropped; callers call this only after
        // getTemplateName found a template, so "<" is present.
        return name.substring(0, name.indexOf("<"));

    }
}
