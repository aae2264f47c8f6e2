package jp.co.allatia.stateengine.model.datom.variant;

import java.util.Map;

import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

/**
 * Loads one row of data from MySQL for a variant.
 */
public interface MySQLService {

	/**
	 * mysql接続してデータを取得
	 * @param sql sql
	 * @param paramaters パラメータ
	 * @param paramDbFieldType 型
	 * @param selectItemTypeAttributeClazz 型
	 * @return データ
	 */
	public Map<String, Object> get(String sql, Map<String, Object> paramaters,
			Map<String, String> paramDbFieldType,
			Map<String, AttributeClazz> selectItemTypeAttributeClazz);

}
