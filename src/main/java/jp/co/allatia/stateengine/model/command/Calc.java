/*
 * Evaluates an MVEL expression compiled once at construction, feeding it variables produced by
 * running each named parameter inference against the context at call time. Numeric values that are
 * not already BigDecimal are converted to BigDecimal first, so the expression sees uniform decimal
 * operands. The untransformed expression text is kept for debug logging and for building the
 * return type key.
 */
package jp.co.allatia.stateengine.model.command;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mvel2.MVEL;

/**
 * 演算.
 *
 */
public class Calc<C> implements Inference<C> {


    private static final long serialVersionUID = -6593898374835211531L;

    private static final Logger log = LogManager.getLogger(Calc.class);

    private Serializable serializable;

    private Map<String, Inference<C>> parameter;

    private String orignalExpression;

    /**
     * コンストラクタ.
     *
     * @param calcExpression 演算式
     * @param parameter      パラメータリスト
     */
    public Calc(String orignalExpression, String calcExpression, Map<String, Inference<C>> parameter) {
        this.orignalExpression = orignalExpression;
        // Compiles once here, so each execution only runs the stored compiled form.
        serializable = MVEL.compileExpression(calcExpression);
        this.parameter = parameter;
    }


    @Override
    public Object execute(C context) {
        if (log.isDebugEnabled()) {
            log.debug("●計算式実行："+ DslStringUtils.getOrignalYaml(orignalExpression));
        }
        // A fresh variable map is built per call, so values from one execution do not leak into
        // the next; for example, parameter a yielding Integer 3 is bound as BigDecimal 3.
        Map<String, Object> map = Maps.newHashMap();
        parameter.forEach((k, v) -> {
            Object value = v.execute(context);
            // 数字系は全てBigDecimalに変換
            if ((value instanceof Number) && !(value instanceof BigDecimal)) {
                // 数字系は全てBigDecimal
                map.put(k, TypeConverter.convert(value).toBigDecimal());
            } else {
                // その他
                map.put(k, value);
            }
        });
        // Each key of the parameter map becomes an MVEL variable name, and a null value is bound
        // as is.
        return MVEL.executeExpression(serializable, map);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE);
    }


    @Override
    public String getReturnTypeKey(){
        // The key is the class simple name, an underscore and the original expression text.
        return this.getClass().getSimpleName()+"_" + orignalExpression;
    }
}
