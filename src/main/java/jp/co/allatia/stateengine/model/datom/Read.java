/*
 * Marker type for inferences that read data; it adds no methods.
 */
package jp.co.allatia.stateengine.model.datom;

import jp.co.allatia.stateengine.model.Inference;

public interface Read<C> extends Inference<C> {
}
