package jp.co.allatia.stateengine.model;

import java.io.Serializable;

/**
 * 推論実行クラス.
 *
 */
public interface Inference<C> extends Serializable {

    /**
     * 実行.
     *
     * @param context コンテキストデータ
     * @return 実行結果
     */
    Object execute(C context);

    /**
     * 演算子IDを取得する
     */
    default String getId() {
        // An empty string stands for no operator ID; Operation overrides this.
        return "";
    }

    /**
     * Key identifying the return type; it is empty unless overridden.
     */
    default String getReturnTypeKey() {
        return "";
    }
}
