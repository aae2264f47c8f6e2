package jp.co.allatia.stateengine.persist;

import java.util.Map;

public interface Persistence {

    /**
     * This is called once by ServiceLoader right after it obtains the persistence.
     */
    void init();

    void finish();

    /**
     * データ取得
     *
     * @param pk
     * @param lifetime
     * @return
     */
    Map<String, Object> get(Object pk, Object lifetime);

    /**
     * データ保存
     *
     * @param pk
     * @param lifetime
     * @param value
     */
    void put(Object pk, Object lifetime, Map<String, Object> value);

    /**
     * 存在チェック
     *
     * @param pk
     * @param lifetime
     */
    boolean head(Object pk, Object lifetime);

    /**
     * トランザクション開始
     *
     */
    void beginTransaction();

    /**
     * トランザクション終了
     *
     */
    void endTransaction();

    /**
     * スキーマ取得
     *
     * @return
     */
    String getSchema();

    /**
     * 監視対象dslの登録
     *
     * @param keyname
     */
    void watch(String keyname);

}
