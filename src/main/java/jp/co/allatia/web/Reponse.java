/*
 * Immutable holder of a status and a message, exposed only through getters; neither field is
 * checked, so either may be null.
 */
package jp.co.allatia.web;

/**
 * 処理結果（JSONで返す）.
 *
 */
public class Reponse {

    /** 処理結果（SUCCEED / FAILED） */
    private final String status;

    /** メッセージ */
    private final String message;

    public Reponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
