/*
 * Memoizes a wrapped inference per DSL name in the call context's fact store, so within one store
 * the inference runs once and later lookups get the stored fact.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

/**
 * ファクト参照(hit/nohit,変数参照)
 */
public class FactReference implements Inference<CallContext<Object>> {

    private static final long serialVersionUID = -4636336548948793016L;

    private String dslName;

    private Inference inference;

    public FactReference(String dslName, Inference inference) {
        this.dslName = dslName;
        this.inference = inference;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // すでに実行しているか確認する
        Object ret = context.getFactStore().get(dslName);
        // A stored null cannot be told apart from a missing entry, so an inference that returns
        // null runs again on every call.
        if (ret != null) {
            return ret;
        }

        // まだ実行してない場合だけ、対応するインスタンス実行する
        ret = this.inference.execute(context);
        // ファクトストアに登録する
        context.getFactStore().put(dslName, ret);
        return ret;
    }

    @Override
    public String getId() {
        return this.dslName;
    }

    @Override
    public String getReturnTypeKey() {
        // For example, dslName "age" wrapping an inference whose key is "X" gives
        // "FactReference_X_age".
        return this.getClass().getSimpleName() + "_" + this.inference.getReturnTypeKey() + "_"
                + this.dslName;
    }

}
