/*
 * Returns a new cache on each call, a RedisCache when isRedis is true and an HBaseCache otherwise,
 * both seen through CommonCache.
 */
package priralio.nosqlcache.util;

import priralio.nosqlcache.CommonCache;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseCache;
import priralio.nosqlcache.redis.RedisCache;

public class CacheSelector {
	public static CommonCache getCommonCache(boolean isRedis) throws NosqlCacheException {
		CommonCache cache = null;
		if (isRedis) {
			cache = new RedisCache();
		} else {
			cache = new HBaseCache();
		}
		return cache;
	}
}
