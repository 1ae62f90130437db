package priralio.nosqlcache;

import priralio.nosqlcache.exceptions.NosqlCacheException;

/**
 * Base for caches that can check a cached result against the current version.
 */
public abstract class CommonCache implements CacheConnection {

	// Dirty when nothing is cached or the cached version differs from the current one.
	protected boolean checkDirty(CacheValue cachedResult, VersionUpdateCheckKey currentVersion) {
		// A non-null cached value must carry a cached version, or this throws
		// NullPointerException.
		return (null == cachedResult) || cachedResult.getCachedVersion().compareVersion(currentVersion) != 0;
	}
	
	public abstract CacheValue getValidCachedResult(RowKeyList rowKeyList, VersionUpdateCheckKey currentVersion) throws NosqlCacheException;

	public abstract String getLastHostName();
}
