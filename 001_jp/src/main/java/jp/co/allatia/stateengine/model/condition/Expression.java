/*
 * Holds a binary condition made of a left operand, an operator and a right operand. `execute`
 * evaluates the left operand first and then the right operand against the same context. At debug
 * level it logs both values, then returns the result of `CompareUtils.compare` on the two values
 * and the operator. The setters can swap either operand after construction, but the operator is
 * set only through the constructor.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 評価条件
 *
 */
public class Expression<C> implements Condition<C> {

	private static final Logger logger = LoggerFactory.getLogger(Expression.class);

	private static final long serialVersionUID = 4154957101099293072L;

	/** 左辺 */
	private Inference<C> left;

	/** 式 */
	private Operator sign;

	/** 右辺 */
	private Inference<C> right;

	/**
	 * 左辺設定処理
	 *
	 * @param left
	 *          左辺
	 */
	public void setLeft(Inference<C> left) {
		this.left = left;
	}

	/**
	 * 右辺設定処理
	 *
	 * @param right
	 *          右辺
	 */
	public void setRight(Inference<C> right) {
		this.right = right;
	}

	/**
	 * 左辺取得処理
	 *
	 * @return 左辺
	 */
	public Inference<C> getLeft() {
		return left;
	}

	/**
	 * 右辺取得処理
	 *
	 * @return 右辺
	 */
	public Inference<C> getRight() {
		return right;
	}

	/**
	 * コンストラクタ
	 *
	 * @param left
	 *          左辺
	 * @param sign
	 *          式
	 * @param right
	 *          右辺
	 */
	public Expression(Inference<C> left, Operator sign, Inference<C> right) {

		this.left = left;
		this.sign = sign;
		this.right = right;
	}

	/**
	 * <p>
	 * 評価条件実行処理
	 * </p>
	 * 評価条件の左辺と右辺をもとに、式の評価をします。
	 *
	 * @param context
	 *          コンテキスト情報
	 * @return 条件式の評価結果
	 */
	public Boolean execute(C context) {

		// 左辺の値
		Object left_value = left.execute(context);
		// 右辺の値
		Object right_value = right.execute(context);

		// All value formatting sits inside this check, so the conversions below cost nothing
		// unless debug logging is on. The values passed to the comparison are never changed here.
		if (logger.isDebugEnabled()) {
			// Both sides print as date-times only when both are `LocalDateTime`, truncated to
			// seconds. If only one side is a `LocalDateTime`, control goes to the else branch and
			// that side is printed with `toString`.
			if ((left_value instanceof LocalDateTime) && (right_value instanceof LocalDateTime)) {
				logger.debug("条件式左辺の値：" + LocalDateUtils.getLocalDateTimeAsString((LocalDateTime) left_value, "yyyy/MM/dd HH:mm:ss"));
				logger.debug("条件式右辺の値：" + LocalDateUtils.getLocalDateTimeAsString((LocalDateTime) right_value, "yyyy/MM/dd HH:mm:ss"));
			} else  {

				// Non-BigDecimal numbers are first converted to BigDecimal by `TypeConverter`.
				// Every number is then printed with `toPlainString`, so a value such as 1E+3 logs
				// as 1000 rather than in exponent form.
				if (left_value instanceof Number) {
					if (left_value instanceof BigDecimal) {
						logger.debug("条件式左辺の値：" + ((BigDecimal) left_value).toPlainString());
					} else if (left_value instanceof BigInteger) {
						logger.debug("条件式左辺の値：" + TypeConverter.convert(left_value).toBigDecimal().toPlainString());
					} else {
						logger.debug("条件式左辺の値：" + TypeConverter.convert(left_value).toBigDecimal().toPlainString());
					}
				} else {
					// `ObjectUtils.toString` turns null into an empty string before the two fixed
					// markers are stripped, so a null left value logs as an empty string instead
					// of throwing.
					logger.debug("条件式左辺の値：" + ObjectUtils.toString(left_value).replaceAll("fluxengineabcde_", "").replaceAll("abcdefluxengine_", ""));
				}
				if (right_value instanceof Number) {
					if (right_value instanceof BigDecimal) {
						logger.debug("条件式右辺の値：" + ((BigDecimal) right_value).toPlainString());
					} else if (right_value instanceof BigInteger) {
						logger.debug("条件式右辺の値：" + TypeConverter.convert(right_value).toBigDecimal().toPlainString());
					} else {
						logger.debug("条件式右辺の値：" + TypeConverter.convert(right_value).toBigDecimal().toPlainString());
					}
				} else {
					// Non-numeric right values go through `DslStringUtils.getLogConditionStr`
					// instead of the marker stripping used for the left side.
					logger.debug("条件式右辺の値：" + DslStringUtils.getLogConditionStr(ObjectUtils.toString(right_value)));
				}
			}
		}

		// The boolean result depends only on `CompareUtils.compare`. Null operand values reach it
		// unchanged.
		return CompareUtils.compare(left_value, sign, right_value);
	}

	/**
	 * <p>
	 * 評価条件toString()処理
	 * </p>
	 * 評価条件情報を文字列化する。
	 *
	 * @return 評価条件情報
	 */
	public String toString() {
		// Reflection lists every field, including the nested operands, one per line.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
