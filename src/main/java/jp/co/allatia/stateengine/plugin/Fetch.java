package jp.co.allatia.stateengine.plugin;

import java.util.Map;

/**
 *
 * 附録データを取得のインターフェース
 *
 */
public interface Fetch {

	/**
	 * 取得の実装
	 *
	 * @return　データ集合
	 */
	 Map<String, Object> fetch();
}
