/*
 * Recognises a string that names a state of a given state machine and turns it into a constant
 * reference. The static check runs before construction to choose this parser, and parser() then
 * wraps the raw input unchanged.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;

/**
 *
 * 状態名解析する
 *
 */
public class StateNameStringElementParser extends ElementParserFactory {

    public StateNameStringElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);
    }

    /**
     * 解析
     */
    @Override
    protected void parser() {
        inference = new ConstantReference(inputObject);
    }

    /**
     * Returns true only for a String input that is a state key of some state definition whose
     * machine name equals stateName. It searches every sub-config in the config set, and any
     * non-string input gives false.
     */
    public static boolean isStateNameString(Object inputObject, String stateName, DslConfig dslConfig) {
        if (inputObject instanceof String) {
            for (DslConfig subConfig : dslConfig.getDslConfigSet().getDslConfigMap().values()) {
                for (StateDatomDef stateDatomDef : subConfig.getStateMap().values()) {
                    if (stateDatomDef.getMachineName().equals(stateName)
                            && stateDatomDef.getStates().containsKey(inputObject.toString()))
                        return true;
                }
            }
        }
        return false;
    }

}
