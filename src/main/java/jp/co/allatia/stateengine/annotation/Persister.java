/*
 * Runtime annotation on persistence classes; DslAnnotationProvider reads its value as
 * comma-separated DSL names.
 */
package jp.co.allatia.stateengine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 永続クラスにつけるアノテーション。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Persister {
	String value();

}
