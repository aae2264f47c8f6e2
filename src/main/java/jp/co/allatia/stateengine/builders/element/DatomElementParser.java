/*
 * Datom element parser that keeps a fact DSL name beside the base parser state, with a static test
 * of whether a name is a datom.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

public class DatomElementParser extends ElementParserFactory {

    private String factDslName;

    public DatomElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig, String factDslName) {
        super(inputObject,dslModel,dslConfig);
        this.factDslName = factDslName;
    }

    /**
     * True only if the datom map of the config that getDslConfig picks for this name has the name
     * as a key.
     */
    public static boolean isDatom(String name, DslConfig dslConfig){
        return getDslConfig(name,dslConfig).getDatomMap().containsKey(name);
    }

}
