/*
 * Resolves a name listed in the template information map into a TemplateReference that carries the
 * mapped value and the name itself. isTemplateStr is the check that selects this parser.
 */
package jp.co.allatia.stateengine.builders.element;

import java.util.Map;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.TemplateReference;

/**
 * DSLにおいて、保存時に自動に作成している変数が登録メソッド
 *
 */
public class TemplateElementParser extends ElementParserFactory {


    public TemplateElementParser(Object inputObject, DslModel dslModel, DslConfig config) {
        super(inputObject, dslModel, config);
    }

    /**
     * 解析
     */
    @Override
    protected void parser() {
        String str =  ((String) inputObject);
        inference = new TemplateReference(templateInfo.get(str),str);
    }

    public static boolean isTemplateStr(Object inputObject, Map<String, String> templateInfo) {
        // A null map gives false, and inputObject must be non-null because toString is called on
        // it.
        return templateInfo != null && templateInfo.containsKey(inputObject.toString());
    }
}
