package jp.co.allatia.stateengine.starter;

import java.time.LocalDateTime;
import java.util.List;

import jp.co.allatia.stateengine.model.datom.Event;

/**
 * アプリは情報を収集し、 各イベント類はエンジンを借用して判断する. 全体のによって動く情報を伝達するオブジェクト.
 *
 */
public interface EventTransfer {

	/**
	 * シーケンシャルにより実行するイベントコレクションの取得.
	 *
	 * @return イベントコレクション
	 */
	public List<Event> getEvents();

	/**
	 * 動作の時刻標記.
	 *
	 * @return 動作の時刻.
	 */
	public LocalDateTime getTimeTag();

    /**
     * Jason イベントstring の取得.
     *
     * @return jasonイベントstring
     */
    String getEventListJasonStr();
}
