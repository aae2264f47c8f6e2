/*
 * Maps DSL type names to Java classes and checks whether a Java class fits a DSL type. getJavaType
 * needs the DslConfig given at construction for enum and type definitions; the two Check methods
 * and checkType are static and compare only names or classes. The Check methods return true on a
 * mismatch, while checkType returns true on a match, so callers read the two kinds of result in
 * opposite ways.
 */
package jp.co.allatia.stateengine.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.Definition.LanguageDef;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

import org.apache.commons.lang.StringUtils;

public class DataTypeUtils {

	/**
	 * Supplies the enum and type definition maps consulted when a name is not one of the built-in
	 * types.
	 */
	private DslConfig dslConfig;

	/**
	 * コンストラクタ
	 * @param dslConfig dsl設定
	 */
	public DataTypeUtils(DslConfig dslConfig) {
		this.dslConfig = dslConfig;
	}


	/**
	 * DSL型からJava型を取得する。
	 *
	 * @param type
	 * @return Java型
	 */
	public Class<?> getJavaType(final String type) {

		String localType = type;
		// Drops a parenthesised suffix before the lookup, so "string(10)" is matched as "string".
		if (type.indexOf("(") >= 0) {
			localType = type.substring(0, type.indexOf("("));
		}

		// The switch runs on the result of LanguageDef.getEnglishDslName, not on the raw name.
		String t = LanguageDef.getEnglishDslName(localType);

		switch (t) {
		case "number":
			return BigDecimal.class;
		case "string":
		case "zenkaku":
		case "hiragana":
		case "katakana":
		case "an":
		case "ans":
		case "enum":
		case "regexp":
			return String.class;
		case "date":
			return LocalDate.class;
		case "datetime":
			return LocalDateTime.class;
		case "bool":
			return Boolean.class;
		case "map":
			return Map.class;
		case "list":
			return List.class;
		default:
			// The fallbacks look up the original type, suffix included, not the trimmed name. An
			// enum yields the runtime class of its EnumDef entry, a type definition yields Map,
			// and any other name yields null.
			if (dslConfig.getEnumDefMap().containsKey(type)) {
				return ((EnumDef) dslConfig.getEnumDefMap().get(type)).getClass();
			} else if (dslConfig.getTypeDefMap().containsKey(type)) {
				return Map.class;
			}
			return null;
		}
	}
	/**
	 * 型チェック
	 * @param dslType
	 * @param javaType
	 * @return
	 */
	public static boolean CheckFieldType4Effector(final String dslType, final Class<?> javaType) {
		// java.lang.Objectの場合は、チェック処理を行わない。
		if (Object.class.equals(javaType)) {
			return  false;
		} else {
			// Starts as a fit, so a dslType not named in the chain below, such as "enum", never
			// reports a mismatch.
			boolean ret = false;
			if ("number".equals(dslType)) {
				// Lenient check: accepts Number and its subclasses, any supertype of Number such
				// as Serializable, or a primitive number class. Integer passes, String fails.
				if (!(javaType.isAssignableFrom(Number.class)
				|| Number.class.isAssignableFrom(javaType)
				|| NumberUtils.isPrimitiveNumberClazz(javaType))) {
					ret = true;
				}
			} else if ("string".equals(dslType)) {
				// Any supertype of String passes, so CharSequence fits but StringBuilder does not.
				if (!javaType.isAssignableFrom(String.class)) {
					ret = true;
				}
			} else if ("bool".equals(dslType)) {
				if(!(Boolean.class.equals(javaType) || boolean.class.equals(javaType) || javaType.isAssignableFrom(Boolean.class))) {
					ret = true;
				}
			} else if ("date".equals(dslType)) {
				if(!(javaType.isAssignableFrom(Date.class) || javaType.isAssignableFrom(LocalDate.class))) {
					ret = true;
				}
			} else if ("datetime".equals(dslType)) {
				if (!(javaType.isAssignableFrom(Date.class) || javaType.isAssignableFrom(LocalDateTime.class))) {
					ret = true;
				}
			} else if ("map".equals(dslType)) {
				if (!(Map.class.equals(javaType) || HashMap.class.equals(javaType))) {
					ret = true;
				}
			} else if ("struct".equals(dslType)) {
				// struct accepts HashMap or any of its supertypes, such as Map or AbstractMap,
				// while map above accepts only Map and HashMap exactly.
				if(!(javaType.isAssignableFrom(HashMap.class))) {
					ret = true;
				}
			} else if ("list".equals(dslType)) {
				// list accepts ArrayList and its supertypes, such as List or Collection.
				if (!(javaType.isAssignableFrom(ArrayList.class))) {
					ret = true;
				}
			}
			// 型が適合しない場合はtrueを返す
			return ret;
		}
	}

	/**
	 * 型チェック
	 * @param dslType
	 * @param javaType
	 * @return
	 */
	public static boolean CheckFieldType4Variant(final String dslType, final Class<?> javaType) {
		// java.lang.Objectの場合は、チェック処理を行わない。
		if (Object.class.equals(javaType)) {
			return  false;
		} else {
			// Stricter than the effector check: apart from number, each type needs an exact class
			// match, so a field typed CharSequence fails "string" and one typed Collection fails
			// "list".
			boolean ret = false;
			if ("number".equals(dslType)) {
				// Here a supertype of Number such as Serializable fails; only Number, its
				// subclasses and primitive number classes pass.
				if (!(Number.class.isAssignableFrom(javaType)
				|| NumberUtils.isPrimitiveNumberClazz(javaType))) {
					ret = true;
				}
			} else if ("string".equals(dslType)) {
				if (!(String.class.equals(javaType))) {
					ret = true;
				}
			} else if ("bool".equals(dslType)) {
				if(!(Boolean.class.equals(javaType) || boolean.class.equals(javaType))) {
					ret = true;
				}
			} else if ("date".equals(dslType)) {
				if(!(Date.class.equals(javaType) || LocalDate.class.equals(javaType))) {
					ret = true;
				}
			} else if ("datetime".equals(dslType)) {
				if (!(Date.class.equals(javaType)  || LocalDateTime.class.equals(javaType))) {
					ret = true;
				}
			} else if ("map".equals(dslType)) {
				if (!(Map.class.equals(javaType) || HashMap.class.equals(javaType))) {
					ret = true;
				}
			} else if ("struct".equals(dslType)) {
				if(!(Map.class.equals(javaType) || HashMap.class.equals(javaType))) {
					ret = true;
				}
			} else if ("list".equals(dslType)) {
				if (!(List.class.equals(javaType) || ArrayList.class.equals(javaType))) {
					ret = true;
				}
			}
			// 型が適合しない場合はtrueを返す
			return ret;
		}
	}
	/**
	 * Returns true when two attribute types are compatible: the same object, either side null,
	 * "Date" on one side with "date" or "datetime" on the other, or equal type names. For example,
	 * "Date" against "datetime" is true, while "date" against "datetime" is false.
	 */
	public static boolean checkType(final AttributeClazz left, final AttributeClazz right) {
		if (left == right) {
			return true;
		}

		if (left == null || right == null) {
			return true;
		}
		if ("Date".equals(left.getDefTypeName())
		 && ("date".equals(right.getDefTypeName()) || "datetime".equals(right.getDefTypeName()))
			) {
			return true;
		}
		if ("Date".equals(right.getDefTypeName())
		 && ("date".equals(left.getDefTypeName()) || "datetime".equals(left.getDefTypeName()))
		   ) {
			return true;
		}
		// StringUtils.equals is null-safe, so two attributes that both have a null type name count
		// as compatible.
		if (!StringUtils.equals(left.getDefTypeName(), right.getDefTypeName())) {
			return false;
		}
		return true;
	}
}
