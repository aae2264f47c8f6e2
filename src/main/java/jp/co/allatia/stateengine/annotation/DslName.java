/*
 * Runtime-retained annotation that gives a class, field or method the name the DSL uses for it;
 * the value has no default and must always be given.
 */
package jp.co.allatia.stateengine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DSLから参照する名前をクラス、フィールド、メソッドにつけるアノテーション。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface DslName {
	String value();
}
