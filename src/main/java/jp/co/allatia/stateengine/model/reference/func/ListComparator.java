/*
 * Orders list elements: two numbers compare by numeric value through BigDecimal, and any other
 * pair by the lexicographic order of their toString forms.
 */
package jp.co.allatia.stateengine.model.reference.func;

import java.math.BigDecimal;
import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

/**
 * List用の比較器
 */
public class ListComparator implements Comparator {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int compare(Object o1, Object o2) {

		if (o1 instanceof Number && o2 instanceof Number) {
			// Numeric comparison puts 10 after 9, whereas comparing the strings would put "10"
			// first.
			return new BigDecimal(String.valueOf(o1)).compareTo(new BigDecimal(String.valueOf(o2)));

		} else {
			String s1 = ObjectUtils.toString(o1.toString());
			String s2 = ObjectUtils.toString(o2.toString());
			return s1.compareTo(s2);
		}
	}
}
