/*
 * Defines what a cache store connection offers. It fetches a cached value by its row key list and
 * reads, creates and updates a current version record. It also bumps a value's usage count, marks
 * a value unavailable, stores a value and closes the connection.
 */
package priralio.nosqlcache;

import priralio.nosqlcache.exceptions.NosqlCacheException;

public interface CacheConnection {

	public void close();
	
	public CacheValue getCacheValue(RowKeyList rowKeyList) throws NosqlCacheException;
	
	public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeyList) throws NosqlCacheException;
	
	public void increaseUsageCount(CacheValue cacheValue) throws NosqlCacheException;
	
	public void markUnavaliable(CacheValue cacheValue) throws NosqlCacheException;
	
	public int updateCacheValue(CacheValue cacheValue) throws NosqlCacheException;

	public int updateCurrentVersion(VersionUpdateCheckKey versionUpdateCheckKey) throws NosqlCacheException;

	public int createCurrentVersion(VersionUpdateCheckKey versionUpdateCheckKey) throws NosqlCacheException;

}
