package jp.co.allatia.stateengine.model.datom;

import java.io.Serializable;

/**
 * データ取得オペレーター
 */
public interface Datom extends Serializable {
}
