package jp.co.allatia.stateengine.model.condition;

/**
 * 比較・演算記号。getSign gives the operator as written in an MVEL expression.
 */
public enum Operator {

    /**
     * The first six signs compare values and the last four compute; getSign returns them
     * unchanged.
     */
    EQUAL_TO("=="),
    NOT_EQUAL_TO("!="),
    LESS_THAN("<"),
    GREATER_THAN(">"),
    LESS_OR_EQUALS_TO("<="),
    GREATER_OR_EQUALS_TO(">="),
    PLUS("+"),
    MINUS("-"),
    MUTI("*"),
    DIV("/");

    /**
     * MVEL の記号
     */
    private final String sign;

    Operator(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
