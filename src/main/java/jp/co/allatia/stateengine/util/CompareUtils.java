/*
 * Decides whether two values satisfy a comparison Operator. Numbers are turned into BigDecimal,
 * and LocalDate and LocalDateTime are turned into Date through LocalDateUtils. Strings and
 * booleans are used as they are. The pair is then ordered with compareTo, and the sign of the
 * result is matched against the operator. Lists and maps are compared entry by entry through
 * recursive EQUAL_TO calls and only answer EQUAL_TO or NOT_EQUAL_TO. Any other pairing is handed
 * to MVEL as an expression over the two values.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.condition.Operator;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.mvel2.MVEL;

/**
 * 比較のユーティリティークラス
 *
 */
public class CompareUtils {
	private CompareUtils() {
	}

	/**
	 * 比較
	 *
	 *
	 * @param left_value
	 *            左側の値
	 * @param sign
	 *            比較符号
	 * @param right_value
	 *            右側の値
	 * @return true：比較して条件に合致、
	 */
	public static boolean compare(Object left_value, Operator sign,
			Object right_value) {

		// Identical references, including two nulls, count as equal, so only the three
		// equality-including operators succeed; two nulls with LESS_THAN give false.
		if (left_value == right_value) {
			return sign == Operator.LESS_OR_EQUALS_TO
					|| sign == Operator.GREATER_OR_EQUALS_TO
					|| sign == Operator.EQUAL_TO;
		}

		// Exactly one side is null here, so the values can only be unequal.
		if (left_value == null || right_value == null) {
			return sign == Operator.NOT_EQUAL_TO;
		}

		// a と bの比較 ：返し値 0 は a=b , 正数 a>b, 負数 a<b
		Comparable left = null;
		Comparable right = null;
		// 数値同士の場合
		if (isNumber(left_value, right_value)) {
			// Both sides become BigDecimal, so mixed types such as Integer and Double compare by
			// value; BigDecimal.compareTo ignores scale, so 2 and 2.00 are equal.
			if (left_value instanceof BigDecimal) {
				left = (BigDecimal) left_value;
			} else {
				left = TypeConverter.convert(left_value).toBigDecimal();
			}
			if (right_value instanceof BigDecimal) {
				right = (BigDecimal) right_value;
			} else {
				right = TypeConverter.convert(right_value).toBigDecimal();
			}

		}
		// 文字の場合
		else if (isString(left_value, right_value)) {
			// String.compareTo orders by character code, so "10" is less than "9".
			left = (Comparable) left_value;
			right = (Comparable) right_value;
		}
		// 日付の場合 ：
		else if (isDate(left_value, right_value)) {

			// Converting every date kind to Date lets a LocalDate be compared with a LocalDateTime
			// or a Date.
			if (left_value instanceof LocalDate) {
				left = LocalDateUtils.localDateToDate((LocalDate) left_value);
			} else if (left_value instanceof LocalDateTime) {
				left = LocalDateUtils
						.localDateTimeToDate((LocalDateTime) left_value);
			} else {
				left = (Comparable) left_value;
			}
			if (right_value instanceof LocalDate) {
				right = LocalDateUtils
						.localDateToDate((LocalDate) right_value);
			} else if (right_value instanceof LocalDateTime) {
				right = LocalDateUtils
						.localDateTimeToDate((LocalDateTime) right_value);
			} else {
				right = (Comparable) right_value;
			}

		}
		// boolean場合：
		else if (isBoolean(left_value, right_value)) {
			// Boolean.compareTo puts false before true, so false LESS_THAN true holds.
			left = (Boolean) left_value;
			right = (Boolean) right_value;
		} else {
			if (List.class.isAssignableFrom(left_value.getClass())
					&& List.class.isAssignableFrom(right_value.getClass())) {
				List list1 = (List) left_value;
				List list2 = (List) right_value;
				// Lists of different sizes can never be equal, so only NOT_EQUAL_TO succeeds.
				if (list1.size() != list2.size()) {
					return sign == Operator.NOT_EQUAL_TO;
				}
				boolean mapret = true;
				for (int i = 0; i < list1.size(); i++) {
					if (list1.get(i) == null || list2.get(i) == null) {
						return false;
					}
					if (compare(list1.get(i), Operator.EQUAL_TO, list2.get(i))) {
						mapret = true;
					} else {
						mapret = false;
						break;
					}
				}

				// Ordering operators such as LESS_THAN give false for two lists that reach this
				// point.
				return (mapret && sign == Operator.EQUAL_TO)
						|| (!mapret && sign == Operator.NOT_EQUAL_TO);

			} else if (Map.class.isAssignableFrom(left_value.getClass())
					&& Map.class.isAssignableFrom(right_value.getClass())) {
				Map<Object, Object> map1 = (Map) left_value;
				Map<Object, Object> map2 = (Map) right_value;
				if (map1.size() != map2.size()) {
					return sign == Operator.NOT_EQUAL_TO;
				}
				boolean mapret = true;
				for (Map.Entry<Object, Object> entry : map1.entrySet()) {
					// A key missing from map2 yields null, which matches a value in map1 only when
					// that value is also null, through the identity check.
					if (compare(entry.getValue(), Operator.EQUAL_TO,
							map2.get(entry.getKey()))) {
						mapret = true;
					} else {
						mapret = false;
						break;
					}
				}

				return (mapret && sign == Operator.EQUAL_TO)
						|| (!mapret && sign == Operator.NOT_EQUAL_TO);

			}
			// MVELの動的にコンパイル処理の意味である。

			Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(2);
			map.put("left_value", left_value);
			map.put("right_value", right_value);

			// The expression is the two variable names joined by the operator's sign text, and the
			// map supplies their values to MVEL.
			Boolean ret = MVEL.evalToBoolean("left_value" + sign.getSign()
					+ "right_value", map);
			return ret;

		}

		// Both sides come from the same branch above, so they share a type that compareTo accepts.
		int r = left.compareTo(right);

		// An equal result satisfies the three equality-including operators. Less and greater each
		// satisfy their strict and inclusive forms plus NOT_EQUAL_TO; for example, r = -1 with
		// NOT_EQUAL_TO gives true.
		if (r == 0) {
			// a == b の場合
			if (sign == Operator.LESS_OR_EQUALS_TO
					|| sign == Operator.GREATER_OR_EQUALS_TO
					|| sign == Operator.EQUAL_TO) {
				return true;
			}

		} else if (r < 0) {
			// a < b の場合
			if (sign == Operator.LESS_THAN || sign == Operator.NOT_EQUAL_TO
					|| sign == Operator.LESS_OR_EQUALS_TO) {
				return true;
			}

		}
		if (r > 0) {
			// a > b の場合
			if (sign == Operator.GREATER_THAN
					|| sign == Operator.NOT_EQUAL_TO
					|| sign == Operator.GREATER_OR_EQUALS_TO) {
				return true;
			}
		}

		// Any operator not matched above, such as LESS_THAN with equal values, gives false.
		return false;

	}

	/**
	 * 数値判定する処理
	 *
	 *
	 * @param left_value
	 *            左側の値
	 * @param right_value
	 *            右側の値
	 * @return true：数値同士
	 */
	private static boolean isNumber(Object left_value, Object right_value) {
		return (NumberUtils.isPrimitiveNumberClazz(left_value.getClass())
				|| left_value instanceof Number)
				&& (NumberUtils.isPrimitiveNumberClazz(right_value.getClass())
						|| right_value instanceof Number);

	}

	/**
	 * 文字列判定する処理
	 *
	 *
	 * @param left_value
	 *            左側の値
	 * @param right_value
	 *            右側の値
	 * @return true：文字列同士
	 */
	private static boolean isString(Object left_value, Object right_value) {
		return left_value instanceof String && right_value instanceof String;
	}

	/**
	 * 日付判定する処理
	 *
	 *
	 * @param left_value
	 *            左側の値
	 * @param right_value
	 *            右側の値
	 * @return true：日付同士
	 */
	private static boolean isDate(Object left_value, Object right_value) {
		// Any mix of Date, LocalDate and LocalDateTime counts as a date pair.
		return (left_value instanceof Date || left_value instanceof LocalDate
				|| left_value instanceof LocalDateTime)

				&& (right_value instanceof Date
						|| right_value instanceof LocalDate
						|| right_value instanceof LocalDateTime);

	}

	/**
	 * Boolean判定する処理
	 *
	 *
	 * @param left_value
	 *            左側の値
	 * @param right_value
	 *            右側の値
	 * @return true：Boolean同士
	 */
	private static boolean isBoolean(Object left_value, Object right_value) {
		return (left_value instanceof Boolean
				|| left_value instanceof Boolean
				|| boolean.class.equals(left_value))
				&& (right_value instanceof Boolean
						|| right_value instanceof Boolean
						|| boolean.class.equals(right_value));

	}

}
