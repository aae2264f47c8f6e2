/*
 * Classifies engine errors into five kinds, each carrying a fixed Japanese display label returned
 * by its getter.
 */
package jp.co.allatia.stateengine.exceptions;

/**
 * エラー種別.
 *
 */
public enum ErrorKind {
    /**
     * 入力データ異常.
     */
    INPUT_EVENT_ERROR("入力データ不正"),
    /**
     * DSL取得失敗（通信断/データ存在せず等）.
     */
    DSL_ERROR("DSL取得失敗"),
    /**
     * 参照マスタ異常(データ不正/マスタ取得失敗等).
     */
    MASTRE_REF_ERROR("参照マスタ不正"),
    /**
     * RULE DSL 設計異常.
     */
    RULE_DEF_ERROR("RULE DSL 設計不正"),
    /**
     * その他.
     */
    OTHER_ERROR("その他");
    private String errorKind;

    public String getErrorKind() {
        return errorKind;
    }

    /**
     * Each constant passes its label here; only this constructor assigns it, and no setter exists.
     */
    ErrorKind(String errorKind) {
        this.errorKind = errorKind;
    }
}
