/*
 * Serves one registered DSL model and its version as a DslService: register stores the model,
 * version and effective start date in static fields, and the two getters read them back. Because
 * the fields are static, the last register call from any instance wins.
 */
package jp.co.allatia.stateengine.test.persister;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

public class TestDslRegister implements DslService{


	//かりのオブジェクト
	private static Serializable obj;

	private static String version;

	private static String effectiveStartDate;

	public void register(final String version,final String effectiveStartDate,final Serializable obj){
		TestDslRegister.obj = obj;
		TestDslRegister.effectiveStartDate = effectiveStartDate;
		TestDslRegister.version = version;
	}

	@Override
	public Map<String, String> getDslVersion(final String now) {
		Map<String, String> versionMap = Maps.newHashMap();
		// Ignores the now argument; before any register call both fields are null and the map
		// holds a single null-to-null entry.
		versionMap.put(version, effectiveStartDate);
		return versionMap;
	}

	@Override
	public DslModel getDslModel(final String version,final String effectiveStartDate) {
		// Ignores both arguments; returns null before register, and throws ClassCastException if
		// the registered object is not a DslModel.
		return (DslModel)obj;
	}

}
