package jp.co.allatia.stateengine.engine.state;

/**
 * ステートのステータスを表します。
 */
public enum StateStatus {
    
    /**
     * 開始ステート
     */
    START,
    /**
     * 通常ステート
     */
    COMMON,
    /**
     * ガードステート（更新が中断）
     */
    GUARD,
    /**
     * 終了ステート
     */
    FINAL
}
