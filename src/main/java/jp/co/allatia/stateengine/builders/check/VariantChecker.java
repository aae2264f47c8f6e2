/*
 * Checks each variant of the parsed model that is backed by a Java operation against the plugin
 * method it calls, and collects messages for the mismatches. For each CommonVariant whose
 * operation is an Operation, one pass compares the DSL-declared type with the method's return
 * type. A second pass compares the DSL argument count with the method's parameter count. Other
 * variant kinds produce no messages.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.model.datom.variant.CommonVariant;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.TypeWrapperReference;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class VariantChecker implements Checker {

    /** DSLモデル */
    private DslModel dslModel;

    /** DSL構文定義集合 */
    private DslConfigSet dslConfigSet;

    public VariantChecker(DslModel dslModel, DslConfigSet dslConfigSet) {
        this.dslModel = dslModel;
        this.dslConfigSet = dslConfigSet;
    }

    @Override
    public List<String> check() {
        // Messages from the return-type pass come before those from the argument pass.
        List<String> ret = Lists.newArrayList();
        // 変数型とoperation
        ret.addAll(checkReturnType());
        // 引数型とoperation
        ret.addAll(checkMethodArgs());
        return ret;
    }

    /**
     * return型チェック
     */
    private List<String> checkReturnType() {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, Variant<CallContext<Object>>> entry : dslModel.getVariantComponent().getVariantMap().entrySet()) {
            Inference<CallContext<Object>> detail = null;
            Variant variant = entry.getValue();
            // commonVariant
            if (variant instanceof CommonVariant) {
                CommonVariant commonVariant = (CommonVariant) variant;
                detail = commonVariant.getOperation();
                if (detail instanceof Operation) {
                    Operation operation = (Operation) detail;
                    // The declared type is found by taking the namespace from the variant id and
                    // looking the id up in that namespace's variant map. A true result from
                    // CheckFieldType4Variant counts as a mismatch and is reported with both type
                    // names.
                    if (DataTypeUtils.CheckFieldType4Variant(dslConfigSet.getDslConfigMap().get(DslParserUtils.getNamespaceFromName(variant.getId())).getVariantMap()
                            .get(variant.getId()).getType(),
                            operation.getClassMethod().getReturnType())) {
                        ret.add("「" + variant.getId() + "」の型において、DSL「"
                                + dslConfigSet.getDslConfigMap().get(DslParserUtils.getNamespaceFromName(variant.getId())).getVariantMap().get(variant.getId()).getType()
                                + "」とJavaプラグイン「" + operation.getClassMethod().getReturnType().getSimpleName() + "」合わないです。");
                    }
                }
            }
            if (detail instanceof TypeWrapperReference) {
                detail = ((TypeWrapperReference) detail).getInference();
                if (detail instanceof CommonVariant) {
                    detail = ((CommonVariant) detail).getOperation();
                }
            }

        }
        return ret;
    }

    /**
     * メソッド引数チェック
     */
    private List<String> checkMethodArgs() {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, Variant<CallContext<Object>>> entry : dslModel.getVariantComponent().getVariantMap().entrySet()) {
            Variant variant = entry.getValue();
            // commonVariant
            if (variant instanceof CommonVariant) {
                CommonVariant commonVariant = (CommonVariant) variant;
                Inference<CallContext<Object>> detail = commonVariant.getOperation();
                if (detail instanceof Operation) {
                    Operation operation = (Operation) detail;
                    // An operation with null args is skipped; otherwise the counts must match
                    // exactly. Example: a method with 2 parameters called with 3 DSL arguments
                    // yields a message naming the variant key and the method.
                    if (operation.getArgs() != null) {
                        if (operation.getArgs().length != operation.getClassMethod().getParameterCount()) {
                            ret.add("「" + entry.getKey() + "」のJavaメソッド「" + operation.getClassMethod().getName() + "」のパラメータの数とDSL定義合わないです。");
                        }
                    }
                }
            }
        }
        return ret;
    }

}
