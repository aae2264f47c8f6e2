/*
 * Resolves a reference to a variant declared in the DSL model into an inference, indexing into it
 * when the text carries a list index. isVariant picks this parser by looking the name up in the
 * matching config, and parser reads the model's variant map under factDslName.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.builders.element.assist.InferenceTypeCache;
import jp.co.allatia.stateengine.builders.element.member.MemberParser;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListIndexReference;

/**
 * DSLにおいて、保存時に自動に作成している変数が登録メソッド
 *
 */
public class VariantElementParser extends ElementParserFactory {

    /** 変数のDsl名 */
    private String factDslName;

    public VariantElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig, String factDslName) {
        super(inputObject, dslModel, dslConfig);
        this.factDslName = factDslName;
    }

    /**
     * 解析
     */
    @Override
    protected void parser() {
        // An unknown factDslName returns early and leaves inference unset.
        if (!dslModel.getVariantComponent().getVariantMap().containsKey(factDslName))
            return;
        // With an index such as items[2], the variant is wrapped to select element 2, and
        // returnType is not set here. Otherwise the variant itself is used, and its type comes
        // from the cache under its return type key.
        if (MemberParser.getListIndexFromStr(inputObject.toString()) != -1) {
            inference = new ListIndexReference(
                    (Inference) dslModel.getVariantComponent().getVariantMap().get(factDslName),
                    MemberParser.getListIndexFromStr(inputObject.toString()));
        } else {
            inference = (Inference) dslModel.getVariantComponent().getVariantMap().get(factDslName);
            returnType = (AttributeClazz) InferenceTypeCache.getThreadInstance().getMap()
                    .get(inference.getReturnTypeKey());
        }

    }

    public static boolean isVariant(String name, DslConfig dslConfig) {
        return getDslConfig(name, dslConfig).getVariantMap().containsKey(name);
    }

}
