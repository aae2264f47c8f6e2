package jp.co.allatia.stateengine.dslreader;

import java.util.Map;

import jp.co.allatia.stateengine.model.parserResult.DslModel;

/**
 * JSON形式のDSLに対するアクセスインタフェースです。
 */
public interface DslService {
    /**
     * DSLバージョン一覧取得
     *
     * @param dslName 取得DSL名
     * @return バージョンマップ
     */
    Map<String, String> getDslVersion(String dslName);

    /**
     * DSL取得
     *
     * @param dslName
     * @param dslVersion
     * @return DSLInfo
     */
    DslModel getDslModel(String dslName, String dslVersion);
}
