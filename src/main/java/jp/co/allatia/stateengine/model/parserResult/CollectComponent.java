/*
 * Parser-result holder for collect definitions, keeping event relations, aliases and Collect
 * objects in separate maps. The maps start empty and have no setters, so they are filled through
 * the live maps the getters return.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.datom.collect.Collect;

public class CollectComponent implements Serializable {
	private static final long serialVersionUID = 4189982554970181238L;

	/** (Key : event名 ,val : 複数イベントリレーション) */
	private Map<String, MulityEventRelation> mulityEventRelation = Maps.newHashMap();

	/** エイリアス */
	private Map<String, String> aliasMap = Maps.newHashMap();

	private Map<String, Collect> collectMap = Maps.newHashMap();

	/**
	 * Returns the map itself, not a copy; writes through it change this component.
	 */
	public Map<String, Collect> getCollectMap() {
		return this.collectMap;
	}

	public Map<String, MulityEventRelation> getMulityEventRelation() {
		return this.mulityEventRelation;
	}

	public Map<String, String> getAliasMap() {
		return this.aliasMap;
	}

}
