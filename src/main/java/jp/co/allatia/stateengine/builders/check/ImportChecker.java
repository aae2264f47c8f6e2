/*
 * Validates the import declarations of every DSL config in the set and collects error messages
 * instead of raising errors for the problems found. Each config's import map maps an imported
 * namespace to a map of name pairs. check runs three passes over it: duplicate values within one
 * namespace, whether each imported name is exported by an existing namespace, and whether the
 * config exports what it imports. An empty list means every config passed.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;

public class ImportChecker implements Checker {

    /** DSL構文定義集合 */
    private DslConfigSet dslConfigSet;

    public ImportChecker(DslConfigSet dslConfigSet) {
        this.dslConfigSet = dslConfigSet;
    }

    /**
     * 
     * DSL構文定義集合を解析して、チェックします。
     * 
     * @see jp.co.allatia.stateengine.builders.check.Checker#check()
     */
    @Override
    public List<String> check() {
        List<String> ret = Lists.newArrayList();
        // DSL構文定義集合を解析して、チェックします。
        for (Map.Entry<String, DslConfig> entry : dslConfigSet.getDslConfigMap().entrySet()) {
            // Messages are collected per config in this order: duplicates, existence, then
            // re-export. One bad import can therefore produce messages from more than one pass.
            ret.addAll(checkImportDuplicate(entry.getValue()));
            ret.addAll(checkImportExists(entry.getValue()));
            ret.addAll(checkImportNotExported(entry.getValue()));
        }
        return ret;
    }

    /**
     * namespace単位の重複チェック(別名で重複あり)
     */
    private List<String> checkImportDuplicate(DslConfig dslConfig) {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, Map<String, String>> entry : dslConfig.getImportInfoMap().entrySet()) {
            Map<String, String> aliasMap = entry.getValue();
            // If two keys map to the same value, the value set is smaller than the map. Example:
            // {a→x, b→x} has size 2 but the set {x} has size 1, so one message is added for that
            // namespace.
            Set<String> orignalNameSet = Sets.newHashSet(aliasMap.values());
            if (aliasMap.size() != orignalNameSet.size()) {
                ret.add("「" + dslConfig.getNamespace() + "」に同じ要素を別名で複数 importすることができないです。"
                        + " import namespace:「" + entry.getKey()+"」"
                        + "import名:「" + orignalNameSet + "」"
                        + "別名:「" + aliasMap.keySet() + "」"
                        );
            }
        }
        return ret;
    }

    /**
     * exportチェック以外チェック
     */
    private List<String> checkImportExists(DslConfig dslConfig) {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, Map<String, String>> entry : dslConfig.getImportInfoMap().entrySet()) {
            for (Map.Entry<String, String> subEntry : entry.getValue().entrySet()) {
                // 自分自身のnamespaceチェック
                if (entry.getKey().equals(dslConfig.getNamespace())) {
                    if (dslConfig.getExportNameSet().contains(subEntry.getValue())) {
                        ret.add("「" + dslConfig.getNamespace() + "」に自身の要素をimportすることができません。" + " 「" + subEntry.getValue() + "」");
                    }
                    continue;
                }
                // namepsaceチェック 且exportチェック
                boolean isExists = false;
                boolean importFileExists = false;
                // Every config is scanned. isExists is set when a config has the imported
                // namespace and exports the value; importFileExists is set when the namespace
                // matches at all. The two messages below therefore tell a missing namespace apart
                // from one that does not export the name.
                for (Map.Entry<String, DslConfig> setEntry : dslConfigSet.getDslConfigMap().entrySet()) {
                    if (entry.getKey().equals(setEntry.getValue().getNamespace()) && setEntry.getValue().getExportNameSet().contains(subEntry.getValue())) {
                        isExists = true;
                        continue;
                    }
                    if (entry.getKey().equals(setEntry.getValue().getNamespace())) {
                        importFileExists = true;
                    }

                }
                if (!isExists) {
                    if (!importFileExists) {
                        ret.add(
                                "「" + dslConfig.getNamespace() + ".dsl」 にて 「" + subEntry.getValue() + "」 をimportすることができません。「" + entry.getKey() + ".dsl」が見つかりませんでした。");
                    } else {
                        ret.add("「" + dslConfig.getNamespace() + "」 に 「" + subEntry.getValue() + "」 をimportすることができません。「" + entry.getKey() + "」から「"
                                + subEntry.getValue() + "」がexportされていません。");

                    }
                }
            }
        }
        return ret;
    }

    /**
     * exportチェック
     */
    private List<String> checkImportNotExported(DslConfig dslConfig) {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, Map<String, String>> entry : dslConfig.getImportInfoMap().entrySet()) {
            for (Map.Entry<String, String> subEntry : entry.getValue().entrySet()) {
                // originalname
                // importした要素のoriginalnameをexportできない
                if (dslConfig.getExportNameSet().contains(subEntry.getKey())) {
                    ret.add("「" + dslConfig.getNamespace() + "」にimportした要素をさらにexportすることができません。" + " 「" + subEntry.getKey() + "」");
                }
                // 別名
                // importした要素の別名をexportすることができない
                // originalnameと違う場合にチェック
                if (!subEntry.getKey().equals(subEntry.getValue()) && dslConfig.getExportNameSet().contains(subEntry.getValue())) {
                    ret.add("「" + dslConfig.getNamespace() + "」にimportした要素をさらにexportすることができません。" + " 「" + subEntry.getValue() + "」");
                }
            }
        }
        return ret;
    }
}
