package jp.co.allatia.stateengine.model.datom;

import jp.co.allatia.stateengine.model.Inference;

/**
 * データ変更子
 */
public interface Persister<C> extends Datom, Inference<C> {
}
