/*
 * Accepts error records under the schema name "event" but keeps nothing: put, the transaction
 * hooks and init have empty bodies, so every record passed in is dropped.
 */
package jp.co.allatia.stateengine.test.persister;

import java.util.Map;

import jp.co.allatia.stateengine.persist.ErrorDataPersistence;

public class IllegalEventStoreDao implements ErrorDataPersistence {

	@Override
	public void put(final Object pk, final Object lifetime, final Map<String, Object> value,final Map<String,String> errorInfo) {
	}

	@Override
	public void beginTransaction() {
	}

	@Override
	public void endTransaction() {
	}

	@Override
	public String getSchema() {
		return "event";
	}

	@Override
	public void init() {
	}

}
