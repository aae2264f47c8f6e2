package jp.co.allatia.stateengine.starter;

import java.time.LocalDateTime;

/**
 * イベントエンジン動作インタフェース.<br>
 * データを読み込んで、ストラームを開始する.<br>
 * アプリのから呼ばれる.
 *
 */
public interface SpecilaEventMonitor {

	/**
	 * データを読んでイベント流れを開始し実行の入り口.<br>
	     * 第一段階の場合データを読み込んで,ifルールを実行、然るべきルールをエンジンに伝達し起動する.
	 * @param eventNameWithNameSpace データを読み込みイベント
	 * @param timerTag タイマ
	 * @return 実行する結果
	 */
	 AllatiaResult executeRead(String eventNameWithNameSpace, LocalDateTime timerTag);
}
