/*
 * Resolves DSL names written as "namespace#name" against a DslConfig and its import table, and
 * offers string helpers for parsing DSL text. A bare name is qualified with the config's own
 * namespace; if that misses, the import table maps it to another namespace, and the definition is
 * read from that namespace's config. The import table's keys are namespaces, and each value maps a
 * name as written to the name used inside that namespace. The text helpers strip spaces and
 * brackets, cut argument text out of calls and split expressions into tokens.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.Definition.TypeDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.util.expression.ExpressionParser.Element;
import jp.co.allatia.stateengine.util.expression.ExpressionParser.ExpressionReader;

public final class DslParserUtils {

    private DslParserUtils() {
    }

    public static boolean isWithBrackets(String text) {
        // Only checks that both characters occur somewhere, not their order, so ")x(" also gives
        // true.
        return text.indexOf("(") != -1 && text.indexOf(")") != -1;
    }

    public static boolean isFunctionFormat(String text) {
        return RegexUtils.Regular(text, "^[a-zA-z]+[A-Za-z0-9]+\\(.*?\\)$");
    }

    public static EnumDef getEnumDef(String type, DslConfig dslConfig) {
        // Local lookup first, then an import lookup in the config that owns the imported name;
        // getTypeDef follows the same two steps.
        String namespaceType = getDslnameAddNamespace(type, dslConfig);
        if (dslConfig.getEnumDefMap().containsKey(namespaceType)) {
            return dslConfig.getEnumDefMap().get(namespaceType);
        }
        String importDslName = getImportName(namespaceType, dslConfig);
        if (importDslName != null && getDslConfig(type, dslConfig).getEnumDefMap().containsKey(importDslName)) {
            return getDslConfig(type, dslConfig).getEnumDefMap().get(importDslName);
        }
        return null;
    }

    public static DslConfig getDslConfig(String name, DslConfig dslConfig) {
        for (Map.Entry<String, Map<String, String>> namespaceentry : dslConfig.getImportInfoMap().entrySet()) {
            String nospaceDslName = getWithoutNamespaceName(name);

            // A name with a namespace matches when that namespace is imported and the bare name is
            // either a written name or an internal name; the check is > 0 because
            // getNamespaceFromName needs a '#' after the first character.
            if (name.indexOf("#") > 0 && getNamespaceFromName(name).equals(namespaceentry.getKey())) {
                if (namespaceentry.getValue().keySet().contains(nospaceDslName)) {
                    return dslConfig.getDslConfigSet().getDslConfigMap().get(namespaceentry.getKey());
                } else if (namespaceentry.getValue().values().contains(nospaceDslName)) {
                    return dslConfig.getDslConfigSet().getDslConfigMap().get(namespaceentry.getKey());
                }
            }

            // Bare names match only on the written side of the import table; with no match in any
            // namespace the caller's own config is returned.
            for (Map.Entry<String, String> aliasEntry : namespaceentry.getValue().entrySet()) {
                if (nospaceDslName.equals(aliasEntry.getKey())) {
                    return dslConfig.getDslConfigSet().getDslConfigMap().get(namespaceentry.getKey());
                }
            }
        }
        return dslConfig;
    }

    public static TypeDef getTypeDef(String type, DslConfig dslConfig) {
        String namespaceType = getDslnameAddNamespace(type, dslConfig);
        if (dslConfig.getTypeDefMap().containsKey(namespaceType)) {
            return dslConfig.getTypeDefMap().get(namespaceType);
        }
        // Example: namespace "a" importing "b" as {"X" -> "Y"}; getTypeDef("X") misses "a#X", gets
        // "b#Y" here, and getDslConfig("X") returns the config of "b", where "b#Y" is looked up.
        String importDslName = getImportName(namespaceType, dslConfig);
        if (importDslName != null && getDslConfig(type, dslConfig).getTypeDefMap().containsKey(importDslName)) {
            return getDslConfig(type, dslConfig).getTypeDefMap().get(importDslName);
        }
        return null;
    }

    public static String getImportName(String name, DslConfig dslConfig) {
        // Any namespace prefix on the name is dropped before comparing; the first written name
        // that matches wins, and null means the name is not imported.
        for (Map.Entry<String, Map<String, String>> namespaceentry : dslConfig.getImportInfoMap().entrySet()) {
            for (Map.Entry<String, String> aliasEntry : namespaceentry.getValue().entrySet()) {
                if (getWithoutNamespaceName(name).equals(aliasEntry.getKey())) {
                    return namespaceentry.getKey() + "#" + aliasEntry.getValue();
                }
            }
        }
        return null;
    }

    public static boolean isSameName(String factDslName, String name, DslConfig dslConfig) {
        String lstr = getWithoutNamespaceName(name);
        // The first test compares the stripped fact name with the raw name, so "a#X" and "X" count
        // as the same.
        return getWithoutNamespaceName(factDslName).equals(name) || factDslName.equals(name) || factDslName.equals(getImportName(lstr, dslConfig));
    }

    public static String getWithoutNamespaceName(String name) {
        // With no '#' the index is -1, so the whole name is returned.
        return name.substring(name.indexOf("#") + 1);
    }

    public static String getNamespaceFromName(String name) {
        // The name must contain '#'; otherwise the end index is -1 and substring throws
        // StringIndexOutOfBoundsException.
        return name.substring(0, name.indexOf("#"));
    }

    public static String deleteSpace(String text) {
        // Only the space character is removed; tabs and newlines stay.
        return text.replaceAll(" ", "");
    }

    public static String deleteBigBrackets(String text) {
        text = text.replaceAll("\\[", "");
        return text.replaceAll("\\]", "");
    }

    @SuppressWarnings("unchecked")
    public static Inference createListReference(Object obj, DslConfig dslConfig, DslModel dslmodel) {
        // The object must be a List; each element is parsed on its own and its Inference added in
        // order, so an empty list gives an empty ListReference.
        List listObj = (List) obj;
        ListReference listReference = new ListReference();
        for (Object lobj : listObj) {
            ElementParserFactory inferenceStrPaser = new ElementParserFactory(lobj, dslmodel, dslConfig);
            inferenceStrPaser.execute();
            Inference f = inferenceStrPaser.getInference();
            listReference.getList().add(f);
        }
        return listReference;
    }

    public static List<String> getTokenList(String text) {
        List<String> lst = Lists.newArrayList();
        Element element = null;
        try (ExpressionReader expressionReader = new ExpressionReader(text);) {
            try {
                // readToken returning null ends the input; any failure while reading is rethrown
                // as DslParserException, and the reader is closed either way.
                while ((element = expressionReader.readToken()) != null) {
                    lst.add(element.getText());
                }
            } catch (Exception e) {
                throw (new DslParserException(e));
            }
        }
        return lst;
    }

    // Removes whitespace that is not inside single or double quotes
    public static String deleteSpaceWithoutQuote(final String text) {
        // Both lookaheads demand an even count of double and of single quotes after the
        // whitespace, which is true only outside quotes; for a b "c d" the result is ab"c d".
        String[] strArray = text.split("\\s{1,}(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)");
        StringBuilder sb = new StringBuilder();
        for (String segment : strArray) {
            sb.append(segment);
        }
        return sb.toString();
    }

    public static String getStrInBrackets(String text) {
        text = deleteSpaceWithoutQuote(text);
        // Takes the text between the first '(' and the last ')', so "f( a, b )" gives "a,b";
        // without ')' the end index is -1 and substring throws.
        return text.substring(text.indexOf("(") + 1, text.lastIndexOf(")"));
    }

    public static String getDslNameWithSpace(String factDslName, DslConfig dslConfig) {
        // An import mapping wins; otherwise the current namespace is added unless "namespace#"
        // already appears, so with namespace "a", "X" becomes "a#X" and "a#X" stays as it is.
        String importName = getImportName(factDslName, dslConfig);
        if (importName != null) {
            factDslName = importName;
        } else if (!factDslName.contains(dslConfig.getNamespace() + "#")) {
            factDslName = getDslnameAddNamespace(factDslName, dslConfig);
        }
        return factDslName;
    }

    public static String getDslnameAddNamespace(String name, DslConfig dslConfig) {
        // The prefix is always added, even to a name that already has one: "a#X" becomes "a#a#X".
        return dslConfig.getNamespace() + "#" + name;
    }
}
