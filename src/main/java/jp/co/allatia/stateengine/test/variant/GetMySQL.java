/*
 * Acts as both the loader and the service for SQL queries: create returns a new instance, and get
 * ignores the SQL and every parameter map and always returns null.
 */
package jp.co.allatia.stateengine.test.variant;

import java.util.Map;

import jp.co.allatia.stateengine.model.datom.variant.MySQLService;
import jp.co.allatia.stateengine.model.datom.variant.MySQLServiceLoader;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

public class GetMySQL implements MySQLService,MySQLServiceLoader {


	@Override
	public MySQLService create() {
		return new GetMySQL();
	}


	@Override
	public Object get(final String sql, final Map<String, Object> paraMap,
			final Map<String, String> paramType,
			final Map<String, AttributeClazz> selectMap,
			final AttributeClazz singleSelectType) {
		return null;
	}

}
