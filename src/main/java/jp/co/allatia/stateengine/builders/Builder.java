/*
 * Single-method contract for anything that produces a value of type O.
 */
package jp.co.allatia.stateengine.builders;

public interface Builder<O> {
  O build();
}
