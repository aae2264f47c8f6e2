/*
 * Bundles the values handed to an input parser, from the raw input object to its template and
 * state context.
 */
package jp.co.allatia.stateengine.builders.element.info;

import java.util.Map;

/**
 * InputParserに渡すパラメータをまとめます。
 */
public class InputInfo {

    protected Object inputObject;
    protected String defType;
    protected Map<String, String> templateInfo;
    protected String enumName;
    protected String stateName;

}
