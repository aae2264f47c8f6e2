/*
 * Holds raw, key and value Class objects; Lombok @Data generates their accessors, equals, hashCode
 * and toString.
 */
package jp.co.allatia.stateengine.util;

import lombok.Data;

/**
 * ジェネリクス情報を保持。
 */
@Data
public class TypeClazzWrapper {
	private Class<?> rawType;
	private Class<?> keyType;
	private Class<?> valueType;
}
