/*
 * Compares two values produced at evaluation time. Both operand inferences run against the same
 * context, left first. The pair is then passed with the stored operator to CompareUtils, whose
 * result becomes the condition's result. When debug logging is on, each operand is first written
 * to the log in a readable form, which does not change the result. Operands can be replaced
 * through the setters after construction, but the operator is set only by the constructor.
 */
package jp.co.allatia.stateengine.model.condition;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.CompareUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 式
 *
 * @param <C> コンテキストクラス
 */
public class Expression<C> implements Condition<C> {
    
    /**
     * ロガー
     */
    private static final Logger logger = LogManager.getLogger(Expression.class);
    
    /**
     * UID
     */
    private static final long serialVersionUID = 4154957101099293072L;
    
    /**
     * 左参照
     */
    private Inference<C> left;
    
    /**
     * 比較記号
     */
    private Operator sign;
    
    /**
     * 右参照
     */
    private Inference<C> right;

    
    /**
     * @param left left to set
     */
    public void setLeft(Inference<C> left) {
        this.left = left;
    }
    
    /**
     * @param right right to set
     */
    public void setRight(Inference<C> right) {
        this.right = right;
    }

    
    /**
     * @return left
     */
    public Inference<C> getLeft() {
        return left;
    }
    
    /**
     * @return right
     */
    public Inference<C> getRight() {
        return right;
    }
    
    /**
     * コンストラクタ
     *
     * @param left 左参照
     * @param sign 比較記号
     * @param right 右参照
     */
    public Expression(Inference<C> left, Operator sign, Inference<C> right) {
        this.left = left;
        this.sign = sign;
        this.right = right;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean execute(C context) {
        // Both operands are evaluated on every call, left before right, whether or not debug
        // logging is enabled.
        Object left_value = left.execute(context);
        Object right_value = right.execute(context);
        if (logger.isDebugEnabled()) {
            // 日付型の場合は日付形式でデバッグログを出力
            if (left_value instanceof LocalDateTime && right_value instanceof LocalDateTime) {
                logger.debug("条件式左値：" + LocalDateUtils.getLocalDateTimeAsString((LocalDateTime) left_value, "yyyy/MM/dd HH:mm:ss"));
                logger.debug("条件式右値：" + LocalDateUtils.getLocalDateTimeAsString((LocalDateTime) right_value, "yyyy/MM/dd HH:mm:ss"));
            }
            else {
                // 単純値の場合
                if (left_value instanceof Number) {
                    // Numbers are logged in plain notation, so a BigDecimal of 1E+3 prints as 1000
                    // rather than in exponent form; other Number types are first converted to
                    // BigDecimal through TypeConverter.
                    if (left_value instanceof BigDecimal) {
                        logger.debug("条件式左値：" + ((BigDecimal) left_value).toPlainString());
                    }
                    else if (left_value instanceof BigInteger) {
                        logger.debug("条件式左値：" + TypeConverter.convert(left_value).toBigDecimal().toPlainString());
                    }
                    else {
                        logger.debug("条件式左値：" + TypeConverter.convert(left_value).toBigDecimal().toPlainString());
                    }
                }
                else {
                    // A non-numeric left value is turned to text, with null becoming an empty
                    // string, and two fixed prefixes are removed from that text before logging.
                    logger.debug("条件式左値：" + ObjectUtils.toString(left_value).replaceAll("fluxengineabcde_", "").replaceAll("abcdefluxengine_",
                        ""));
                }
                if (right_value instanceof Number) {
                    if (right_value instanceof BigDecimal) {
                        logger.debug("条件式右値：" + ((BigDecimal) right_value).toPlainString());
                    }
                    else if (right_value instanceof BigInteger) {
                        logger.debug("条件式右値：" + TypeConverter.convert(right_value).toBigDecimal().toPlainString());
                    }
                    else {
                        logger.debug("条件式右値：" + TypeConverter.convert(right_value).toBigDecimal().toPlainString());
                    }
                }
                else {
                    // A non-numeric right value is formatted for the log by DslStringUtils rather
                    // than by the prefix removal used for the left side.
                    logger.debug("条件式右値：" + DslStringUtils.getLogConditionStr(ObjectUtils.toString(right_value)));
                }
            }
        }
        // How the operator treats the two values, including mismatched types or nulls, is decided
        // entirely by CompareUtils.
        return CompareUtils.compare(left_value, sign, right_value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Lists left, sign and right one per line; static fields such as the logger are skipped by
        // reflectionToString.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
