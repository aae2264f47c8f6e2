/*
 * Holds two shared Guava caches, each capped at 1000 entries, and drops an entry one day after its
 * last read or write. The fields are visible within the package, and the getters return those same
 * instances. The private constructor blocks instantiation.
 */
package jp.co.allatia.stateengine.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class CacheManager {
    
    static final Cache<Object, Object> localDateCache = CacheBuilder.newBuilder()
            .initialCapacity(1000)
            .maximumSize(1000)
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();
    
    static final Cache<Object, String> localDateStringCache = CacheBuilder.newBuilder()
            .initialCapacity(1000)
            .maximumSize(1000)
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();
    
    
    private CacheManager() {
        
    }
    
    public static Cache<Object, Object> getLocalDateCache() {
        return localDateCache;
    }
    
    
    public static Cache<Object, String> getLocalDateStringCache() {
        return localDateStringCache;
    }
}
