/*
 * Holds two shared Guava caches with string keys, one for any object and one for strings. Each
 * holds up to 1000 entries and drops an entry one day after its last read or write.
 */
package jp.co.allatia.stateengine.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class CacheManager {

	private CacheManager() {
	}

	static final Cache<String, Object> localDateCache = CacheBuilder.newBuilder()
			// 基本のサイズ
			.initialCapacity(1000)
			// 最大のサイズ
			.maximumSize(1000)
			// キャッシュの有効期限は、前回アクセスから1日
			.expireAfterAccess(1, TimeUnit.DAYS)
			.build();

	/**
	 * ThreadLocalTimeTag uses this cache to map an ISO date key (yyyy-MM-dd) to its yyyyMMdd text.
	 */
	static final Cache<String, String> stringCache = CacheBuilder.newBuilder()
			// 基本のサイズ
			.initialCapacity(1000)
			// 最大のサイズ
			.maximumSize(1000)
			// キャッシュの有効期限は、前回アクセスから1日
			.expireAfterAccess(1, TimeUnit.DAYS)
			.build();

	public static Cache<String, Object> getLocalDateCache() {
		return localDateCache;
	}

	public static Cache<String, String> getStringCache() {
		return stringCache;
	}

}
