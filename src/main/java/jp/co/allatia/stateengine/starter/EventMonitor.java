package jp.co.allatia.stateengine.starter;

/**
 * イベントエンジン動作インタフェース.<br>
 * アプリ類は情報を収集し、実装の類を介して、各イベント集合の Json string を 持ってエンジンを起動する.<br>
 * 類の名前はアプリケーションの静的コードコントロール解析次第、いずれ引数に従って動作し、どの starter はオブジェクトとしてイベントにかかわっている情報を作り、エンジンを起動する.
 *
 */
public interface EventMonitor {

	/**
	 * イベント流れを開始し実行の入口.<br>
	 * 第一段階のチェックしサポートイベントにかかわってくる情報を条件としてifルールを実行、然るべきルールをエンジンに伝達し起動する.
     * @param eventTrasfer イベント集合と時刻標記
	 * @return 実行する結果
	 */
	 AllatiaResult execute(EventTransfer eventTrasfer);
}
