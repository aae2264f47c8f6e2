/*
 * Unchecked exception for DSL parse failures, so parsing code can throw it without declaring it;
 * it offers message, cause and message-plus-cause forms.
 */
package jp.co.allatia.stateengine.exceptions;

public class DslParserException extends RuntimeException {

    private static final long serialVersionUID = 7674750943660108121L;

    public DslParserException(String msg) {
        super(msg);
    }

    public DslParserException(Throwable cause) {
        super(cause);
    }

    public DslParserException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
