/*
 * Top-level serializable holder for DSL settings: a map of DslConfig entries keyed by string plus
 * a root string, both set and read through plain accessors with no validation.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

/**
 * DSL設定の最上位のモデルを表すクラスです。
 *
 */
public class DslConfigSet implements Serializable {

	/**	serialVersionUID */
	private static final long serialVersionUID = 7275855987657161458L;


	/**
	 * Starts as an empty mutable HashMap, so the getter returns a non-null map until a setter
	 * passes null.
	 */
	private Map<String, DslConfig> dslConfigMap = Maps.newHashMap();

	/** DSL Root */
	private String dslRoot;


	/**
	 * @return dslConfigMap
	 */
	public Map<String, DslConfig> getDslConfigMap() {
		return dslConfigMap;
	}

	/**
	 * @param dslConfigMap セットする dslConfigMap
	 */
	public void setDslConfigMap(Map<String, DslConfig> dslConfigMap) {
		this.dslConfigMap = dslConfigMap;
	}


	/**
	 * @param dslRoot セットする dslRoot
	 */
	public void setDslRoot(String dslRoot) {
		this.dslRoot = dslRoot;
	}

	/**
	 * @return dslRoot
	 */
	public String getDslRoot() {
		return dslRoot;
	}



}
