package jp.co.allatia.stateengine.persist;

import java.util.Map;

/**
 * 永続化を行うためのインターフェース.
 *
 */
public interface Persistence {

    /**
     * 既存の値を取得する.
     * @param pk    パーティションキー
     * @param range レンジキー
     * @return ValueObject
     */
    public Map<String, Object> get(Object pk, Object range);

    /**
     * put処理を実行する.
     * @param pk    パーティションキー
     * @param range レンジキー
     * @param map   Map
     */
    public void put(Object pk,
                    Object range,
                    Map<String, Object> map);

    /**
     * 対象データが存在するかを確認する.
     * @param pk    パーティションキー
     * @param range レンジキー
     * @return キーデータが存在する場合は真
     */
    public boolean head(Object pk,
                        Object range);

    /**
     * トランザクションを開始する.
     */
    void beginTransaction();

    /**
     * トランザクションを終了する.
     */
    void endTransaction();

    /**
     * スキーマ名を返す.
     * @return スキーマ名
     */
    public String getSchema();

    /**
     * 初期処理を呼ぶ.
     *
     */
    public void init();

    /**
     * テーブル名を返す.
     * @return テーブル名
     */
    public String getTableName();
}
