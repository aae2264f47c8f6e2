/*
 * Validates a DSL config set by running its import checker and then its name checker, and stops at
 * the first failure. Each call rebuilds the static checker list for the given set.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;

import org.apache.commons.collections.CollectionUtils;

public abstract class DslConfigCheck {

    private static List<Checker> checkerList = Lists.newArrayList();

    public static void check(DslConfigSet dslConfigSet) {

        // チェック処理のロード
        loadChecker(dslConfigSet);

        for (Checker checker : checkerList) {
            List<String> messageList = checker.check();
            if (CollectionUtils.isNotEmpty(messageList)) {
                // Only the first message of the first checker that reports anything goes into the
                // exception, and the checkers after it are not run.
                throw new DslParserException(messageList.get(0).toString());
            }
        }
    }

    private static void loadChecker(DslConfigSet dslConfigSet) {
        checkerList.clear();
        checkerList.add(new ImportChecker(dslConfigSet));
        checkerList.add(new NameChecker(dslConfigSet));
    }
}
