/*
 * Checks the characters of the state names in every DSL config and returns one message per problem
 * found; check runs only this state-name pass.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;

public class NameChecker implements Checker {

    /** DSL構文定義集合 */
    private DslConfigSet dslConfigSet;

    public NameChecker(DslConfigSet dslConfigSet) {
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
        ret.addAll(checkState());
        return ret;
    }

    /**
     * 状態名の文字チェック
     * 
     * 状態名の先頭文字、および状態名に使用できない文字が含まれていないかをチェックする
     */
    private List<String> checkState() {
        List<String> ret = Lists.newArrayList();

        for (Map.Entry<String, DslConfig> entry : dslConfigSet.getDslConfigMap().entrySet()) {
            for (Map.Entry<String, StateDatomDef> stateEntry : entry.getValue().getStateMap().entrySet()) {
                for (Map.Entry<String, StateDatomDef.StateDetail> stateDetailEntry : stateEntry.getValue().getStates().entrySet()) {
                    // Each key of a state's detail map is tested twice: once for an illegal first
                    // character and once for illegal characters anywhere. One name can therefore
                    // produce two messages. A non-empty result counts as a failure and is quoted
                    // in the message.
                    String firstStr = DslStringUtils.getFirstIlleaglCharacter(stateDetailEntry.getKey());
                    if (StringUtils.isNotEmpty(firstStr)) {
                        // The message names the config map key and the state map key.
                        ret.add("state「" + entry.getKey() + "」において、状態名「" + stateEntry.getKey() + "」の先頭に使用できない文字「" + firstStr + "」が入っています。");
                    }

                    String illegalstr = DslStringUtils.getIlleaglCharacter(stateDetailEntry.getKey());
                    if (StringUtils.isNotEmpty(illegalstr)) {
                        ret.add("state「" + entry.getKey() + "」において、状態名「" + stateEntry.getKey() + "」に使用できない文字「" + illegalstr + "」が入っています。");
                    }
                }
            }
        }
        return ret;
    }

}
