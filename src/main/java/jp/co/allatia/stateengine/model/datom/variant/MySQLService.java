package jp.co.allatia.stateengine.model.datom.variant;

import java.util.Map;

import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

/**
 * MySQLデータ処理サービス。MySQLデータ処理のインターフェースを定義
 */
public interface MySQLService {

    /**
     * <pre>
     * 既定のデータ処理メソッド
     * </pre>
     *
     * @param sqlString
     *            SQL文字列
     * @param paramValue
     *            パラメータ値。パラメータ名、パラメータ値
     * @param paramDbFieldType
     *            名前付きパラメータのデータ型。パラメータ名、データ型
     * @param selectItem
     *            結果項目のAttributeClazz。項目名、AttributeClazz
     * @param returnAttributeClazz
     *            結果パラメータのAttributeClazz
     * @return java.lang.Object データ処理結果
     */
    Object get(String sqlString, Map<String, Object> paramValue, Map<String, String> paramDbFieldType, Map<String, AttributeClazz> selectItem, AttributeClazz returnAttributeClazz);

}
