/*
 * Template builder: build() runs the subclass hook doBuild(), keeps the result privately, and
 * returns it.
 */
package jp.co.allatia.stateengine.builders;

public abstract class AbstractBuilder<O> implements Builder<O>  {
  private O object;
  protected Object unknown;

  public final O build() {
    this.object=doBuild();
    return object;
  }

  protected abstract O doBuild();

  public Object getUnknown() {
    return unknown;
  }
}
