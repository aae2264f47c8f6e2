/*
 * Unchecked exception for key-value store failures, carrying a numeric code and a retry flag that
 * callers set and read through plain accessors.
 */
package jp.co.allatia.stateengine.exceptions;

/**
 * KVS例外
 *
 */
public class KvsException extends RuntimeException {
    private static final long serialVersionUID = 7999170251490704968L;

    private int code;
    private boolean retryAble;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isRetryAble() {
        return retryAble;
    }

    public void setRetryAble(boolean retryAble) {
        this.retryAble = retryAble;
    }

    /**
     * Only this constructor sets the code; the other two leave it at zero, and every constructor
     * leaves the retry flag false until it is set.
     */
    public KvsException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public KvsException(Throwable cause) {
        super(cause);
    }

    public KvsException() {
        super();
    }
}
