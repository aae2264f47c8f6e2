package jp.co.allatia.stateengine.exceptions;

/**
 * ステータスエンジン例外.
 *
 */
public class StateEngineException extends RuntimeException {
    /**
     * Keep this value fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8537619704238092761L;

    private ErrorKind errorKind;

    /**
     * コンストラクタ. エラーコードは OTHER_ERROR.
     *
     * @param msg エラーメッセージ
     */
    public StateEngineException(String msg) {
        this(ErrorKind.OTHER_ERROR, msg);
    }

    /**
     * コンストラクタ. エラーコードは OTHER_ERROR.
     *
     * @param msg   エラーメッセージ
     * @param cause 原因
     */
    public StateEngineException(String msg, Throwable cause) {
        this(ErrorKind.OTHER_ERROR, msg, cause);
    }

    /**
     * コンストラクタ.
     *
     * @param errorKind エラーコード
     * @param msg       エラーメッセージ
     */
    public StateEngineException(ErrorKind errorKind, String msg) {
        super(msg);
        this.errorKind = errorKind;
    }

    /**
     * コンストラクタ.
     *
     * @param errorKind エラーコード
     * @param msg       エラーメッセージ
     * @param cause     原因
     */
    public StateEngineException(ErrorKind errorKind, String msg, Throwable cause) {
        super(msg, cause);
        this.errorKind = errorKind;
    }

    /**
     * get error code.
     *
     * @return error code.
     */
    public ErrorKind getErrorKind() {
        return errorKind;
    }

    /**
     * Finds the error kind of the deepest StateEngineException in an unbroken chain of causes,
     * defaulting to OTHER_ERROR. The walk stops at the first cause that is not a
     * StateEngineException, so a kind wrapped below a foreign exception is not reached. A null
     * argument throws NullPointerException.
     */
    public static ErrorKind getErrorKindFromException(Throwable throwable) {
        ErrorKind ret = ErrorKind.OTHER_ERROR;
        if (throwable instanceof StateEngineException) {
            ret = ((StateEngineException) throwable).getErrorKind();
        }
        while (true) {
            Throwable cause = throwable.getCause();
            if (cause == null) {
                break;
            }
            throwable = cause;
            // A non-StateEngineException cause ends the search and keeps the last kind found.
            if (!(throwable instanceof StateEngineException)) {
                break;
            }
            ret = ((StateEngineException) throwable).getErrorKind();
        }
        return ret;
    }
}
