package jp.co.allatia.stateengine.model.datom.variant;

/**
 * MySQLServiceのファクトリインターフェース。
 */
public interface MySQLServiceLoader {

    /**
     * MySQLServiceインスタンス取得。
     *
     * @return jp.co.allatia.stateengine.model.datom.variant.MySQLService MySQLServiceインタフェースのインスタンス
     */
    MySQLService create();

}
