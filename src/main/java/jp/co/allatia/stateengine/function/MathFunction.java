/*
 * Static numeric helper exposed to the DSL under the name round, rescaling a BigDecimal to a given
 * number of fractional digits by one of three mode strings.
 */
package jp.co.allatia.stateengine.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import jp.co.allatia.stateengine.annotation.DslName;
import jp.co.allatia.stateengine.annotation.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 関数.
 *
 */
@Function
public class MathFunction {

    private static final Logger logger = LogManager.getLogger(MathFunction.class);

    public static final String ROUNDING_MODE_UP = "up";
    public static final String ROUNDING_MODE_DOWN = "down";
    public static final String ROUNDING_MODE_HALF_UP = "half_up";

    /**
     * The private constructor keeps the class usable only through its static method.
     */
    private MathFunction() {
    }


    /**
     * 指定した丸めモードで指定桁数に丸める. 未知のモードの場合はそのまま返す.
     */
    @DslName(value = "round")
    public static java.math.BigDecimal round(java.math.BigDecimal number, int scale, String roundingMode) {
        if (logger.isDebugEnabled()) {
            logger.debug("■MathFunction.round start. args:[" + number.toPlainString() + " "
                    + scale + " " + roundingMode + "]");
        }
        // Any other mode, including null, returns the input unchanged at its own scale.
        BigDecimal rtn = number;
        // Mode strings match exactly and case-sensitively; for example 2.341 at scale 2 gives 2.34
        // for half_up and down but 2.35 for up.
        if (ROUNDING_MODE_HALF_UP.equals(roundingMode)) {
            rtn = number.setScale(scale, RoundingMode.HALF_UP);
        } else if(ROUNDING_MODE_UP.equals(roundingMode)) {
            rtn = number.setScale(scale, RoundingMode.UP);
        } else if(ROUNDING_MODE_DOWN.equals(roundingMode)) {
            rtn = number.setScale(scale, RoundingMode.DOWN);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("■MathFunction.round end. return:[" + rtn.toPlainString() + "]");
        }
        return rtn;
    }
}
