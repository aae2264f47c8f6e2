package jp.co.allatia.stateengine.engine.engineevent;

/**
 * ステート変更イベント
 *
 * @param <E> データ生成のために利用するユーザデータ型
 * @param <S> ステートの型
 */
public interface StateChangeEvent<E, S> extends EngineEvent<E> {

    /**
     * マシンIDを返却する。
     *
     * @return マシンID
     */
    String getMachineId();

    /**
     * 変更前ステートのステートIDを取得する。
     *
     * @return 変更前ステートのステートID
     */
    S getPreStateId();

    /**
     * 変更後ステートのステートIDを取得する。
     *
     * @return 変更後のステートID
     */
    S getLstStateId();
}
