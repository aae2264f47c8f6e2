/*
 * Validates a parsed DSL model against its config set. It runs the watch, variant, property and
 * pair checkers in that order. On the first checker that returns messages, it throws a
 * DslParserException with that checker's first message.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

import org.apache.commons.collections.CollectionUtils;

public abstract class DslModelCheck {

    private static List<Checker> checkerList = Lists.newArrayList();

    public static void check(DslModel dslModel,DslConfigSet dslConfigSet) {

        // チェック処理のロード
        loadChecker(dslModel,dslConfigSet);

        for (Checker checker : checkerList) {
            List<String> messageList = checker.check();
            if (CollectionUtils.isNotEmpty(messageList)) {
                throw new DslParserException(messageList.get(0).toString());
            }
        }
    }

    private static void loadChecker(DslModel dslModel,DslConfigSet dslConfigSet) {
        // Clearing drops the checkers built for the previous call, so only checkers bound to this
        // model and config set run.
        checkerList.clear();
        checkerList.add(new WatchChecker(dslModel,dslConfigSet));
        checkerList.add(new VariantChecker(dslModel,dslConfigSet));
        checkerList.add(new PropertyChecker(dslModel,dslConfigSet));
        checkerList.add(new PairChecker(dslModel,dslConfigSet));
    }
}
