/*
 * Parser-result holder for persist definitions: value inferences, event relations, aliases and
 * Persister objects keyed by persist name. Every map starts empty and has only a getter that
 * returns the live map, so the parser fills them in place.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Persister;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PersistComponent implements Serializable {
	private static final long serialVersionUID = -2437016281209505714L;

	/** (Key : 取得変数名　val : Value推論)*/
	private Map<String, Map<String, Inference>> fieldValueInference = Maps.newHashMap();

	/** (Key : event名 ,val : 複数イベントリレーション) */
	private Map<String, MulityEventRelation> mulityEventRelation = Maps.newHashMap();

	/** エイリアス　key:persist名　val:エイリアス名　 */
	private Map<String, String> aliasMap = Maps.newHashMap();

	/** Key:persist名 */
	private Map<String, Persister> getPersisterMap = Maps.newHashMap();

	/**
	 * Returns the live map of Persister objects keyed by persist name, not a copy.
	 */
	public Map<String, Persister> getGetPersisterMap() {
		return this.getPersisterMap;
	}

	public Map<String, String> getAliasMap() {
		return this.aliasMap;
	}

	public Map<String, MulityEventRelation> getMulityEventRelation() {
		return this.mulityEventRelation;
	}

	public Map<String, Map<String, Inference>> getFieldValueInference() {
		return this.fieldValueInference;
	}

	/**
	 * Reflection-based multi-line output covering all four maps.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
