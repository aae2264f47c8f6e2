/*
 * Holds two insertion-ordered maps from name to Inference, key and detail, as persistence
 * settings. Both start empty rather than null. A setter replaces the whole map, so the supplied
 * map's own order then applies.
 */
package jp.co.allatia.stateengine.engine.config;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

/**
 * 永続化Configクラス
 */
public class PersisterConfig implements Serializable {

	private static final long serialVersionUID = 3129367860459525997L;

	private Map<String, Inference> key = Maps.newLinkedHashMap();
	private Map<String, Inference> detail = Maps.newLinkedHashMap();

	public Map<String, Inference> getKey() {
		return key;
	}

	public void setKey(Map<String, Inference> key) {
		this.key = key;
	}

	public Map<String, Inference> getDetail() {
		return detail;
	}

	public void setDetail(Map<String, Inference> detail) {
		this.detail = detail;
	}
	
}
