package jp.co.allatia.stateengine.engine.engineevent;

/**
 * ステートエンジンのイベントインターフェース
 * @param <E> データ生成のために利用するユーザデータ型
 */
public interface EngineEvent<E> {
}
