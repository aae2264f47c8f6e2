package jp.co.allatia.stateengine.exceptions;

/**
 * 認証（ライセンス）例外.
 *
 */
public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ.
     *
     * @param msg エラーメッセージ
     */
    public AuthenticationException(String msg) {
        // This exception is unchecked, so callers need not declare or catch it.
        super(msg);
    }

    /**
     * コンストラクタ.
     *
     * @param msg   エラーメッセージ
     * @param cause 原因
     */
    public AuthenticationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
