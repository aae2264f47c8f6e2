/*
 * Bundles a parser's result: the resolved inference, its class type, and enum and state names.
 */
package jp.co.allatia.stateengine.builders.element.info;

import jp.co.allatia.stateengine.model.Inference;

/**
 * OutputParserの結果をまとめます。
 */
public class OutputInfo {

    protected Inference inference;
    protected Class<?> classType;
    protected String enumName;
    protected String stateName;
}
