/*
 * Parser-result holder for effects: per-effect field value inferences, event relations, aliases
 * and Effector objects. All four maps start empty and are reached only through getters returning
 * the live maps, so the parser fills them in place.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Effector;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class EffectComponent implements Serializable {
	private static final long serialVersionUID = 1708753158732379411L;

	/** (Key : エフェクタ名.変数名 val : Value推論)*/
	private Map<String, Map<String, Inference>> fieldValueInference = Maps.newHashMap();

	/** (Key : event名 ,val : 複数イベントリレーション) */
	private Map<String, MulityEventRelation> mulityEventRelation = Maps.newHashMap();

	/** エイリアス　key:Effect名　val:エイリアス名　 */
	private Map<String, String> aliasMap = Maps.newHashMap();

	/** Key:エフェクタ名 */
	private Map<String, Effector> effectorMap = Maps.newHashMap();

	/**
	 * Returns the live map of Effector objects keyed by effector name.
	 */
	public Map<String, Effector> getEffectorMap() {
		return this.effectorMap;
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
