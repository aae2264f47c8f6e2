/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package jp.co.allatia.stateengine.exceptions;

/**
 * 式の書式不正例外.
 *
 */
public class FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ.
     *
     * @param msg エラーメッセージ
     */
    public FormatException(String msg) {
        super(msg);
    }
}
