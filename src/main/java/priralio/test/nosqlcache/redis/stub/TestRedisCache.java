/*
 * A CommonCache that delegates each operation to a TestRedisHAConnection. NosqlCacheException is
 * rethrown unchanged, and any other exception is wrapped with the common error code. The static
 * isRedisBlocking flag makes every data operation fail with a NOSQL_BLOCK error before it reaches
 * the connection, so tests can simulate an outage. Each instance opens its connection in the
 * constructor and releases it in close.
 */
package priralio.test.nosqlcache.redis.stub;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CommonCache;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public class TestRedisCache extends CommonCache {
	
	final static Logger gLogger = CLogger.getLogger(TestRedisCache.class);


	public TestRedisHAConnection mRedisCon = null;
	/**
	 * Static, so setting it affects every instance, including those already created, on all
	 * threads.
	 */
	public static boolean isRedisBlocking = false;
	
	public TestRedisCache() throws NosqlCacheException {
		mRedisCon = new TestRedisHAConnection();
	}

	
	///////// Implemenation of CommonCache overrided methods ////////////////
	@Override
	public CacheValue getValidCachedResult(RowKeyList rowKeys, VersionUpdateCheckKey versions) throws NosqlCacheException {

		// The blocking check comes first, so a blocked cache never touches the connection.
		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		

		
		CacheValue cachedResult = null;
		VersionUpdateCheckKey currentVersion = null;
		try {
			// The entry is read before the current version, and both must succeed for a result. If
			// getCacheValue returned null, the NullPointerException from isExistInCache would be
			// wrapped by the generic catch.
			cachedResult = mRedisCon.getCacheValue(rowKeys);
			
			currentVersion = mRedisCon.getCurrentVersion(versions);

			// Only entries that exist get a dirty flag and a usage increment. Dirtiness comes from
			// the inherited checkDirty, compared against the version just read.
			if(cachedResult.isExistInCache()) {
				cachedResult.setDirty(checkDirty(cachedResult, currentVersion));
				
				// Increments the stored usage count that consistency checkpoints in the caller are
				// based on.
				mRedisCon.increaseUsageCount(cachedResult);
			}
			
		} 
		catch (NosqlCacheException nce) {
			/*
			* - CacheValue를 null로 치지 않고, CacheValue의 setDirty() 를 세팅하는게 
			*   좋을것 같다. 예를들어 up-to-version 구조에서 Asynch 모드에서
			*   get, version 을 읽어오는데에서err 났다면 asynch 업데이트를 하게 한다거나 할 수 있을 것이다.
			*   아래의 getVersion 을 읽어오는게 err 는 나기 힘들테지만, 
			*   getCacheValue 를 읽어오는곳이나 getVersion 양쪽에서 같이 err 가 발생한다면,
			*   getCacheValue 쪽에서만 err 가 발생했다는  것을 알리는게 더 안전한 설계가 될 것이다.
			*/
			throw nce;
		} catch(Exception e) {
			// 꼭 이럴때 NosqlCacheException 을 throw 해야 하나? 일반 Exception 을 throw 하는데?...
			// 이 라인을 탄단건 getCacheValue, getCurrentVersion test 쪽에서 우리가 예상치 못한 err 가 발생했다는 뜻인데,
			// Exception 을 throw 하나 그냥 곧바로 sql 을 실행하게 하나 별 차이가 없다고 생각한다.
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}
		
		return cachedResult;
	}
	
	@Override
	public void close() {
		
		
		if(mRedisCon != null) {
			mRedisCon.close();
		}
		
		// Clearing the reference makes a second close a no-op and makes getLastHostName return
		// null afterwards.
		mRedisCon = null;
	
	}

	@Override
	public int updateCacheValue(CacheValue newValue) throws NosqlCacheException {
		
		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		
		int rtnValue = 0;
		try {
			rtnValue = mRedisCon.updateCacheValue(newValue);
				
						
		} catch (NosqlCacheException nce) {
			throw nce;
		} catch(Exception e) {
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}
		
		return rtnValue;
	}
	

	@Override
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {

		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		
		int rtnValue = 0;
		
		try {
			rtnValue = mRedisCon.updateCurrentVersion(newVersions);
		} catch (NosqlCacheException nce) {
			throw nce;
		} catch(Exception e) {
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}
		return rtnValue;
	}

	@Override
	public CacheValue getCacheValue(RowKeyList rowKeys) throws NosqlCacheException {
		
		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		
		CacheValue rtnValue = null;
		
		try {
			rtnValue = mRedisCon.getCacheValue(rowKeys);
		} catch (NosqlCacheException nce) {
			throw nce;
		} catch(Exception e) {
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}
		return rtnValue;
	}

	@Override
	public VersionUpdateCheckKey getCurrentVersion(
			VersionUpdateCheckKey checkKeys) throws NosqlCacheException {
		
		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		
		VersionUpdateCheckKey rtnValue = null;
		
		try {
			rtnValue = mRedisCon.getCurrentVersion(checkKeys);
		} catch (NosqlCacheException nce) {
			throw nce;
		} catch(Exception e) {
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}
		return rtnValue;
	}

	@Override
	public void increaseUsageCount(CacheValue newValue) throws NosqlCacheException {
	
		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		
		try {
			mRedisCon.increaseUsageCount(newValue);
		} catch (NosqlCacheException nce) {
			throw nce;
		} catch(Exception e) {
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}
		
	}

	@Override
	public void markUnavaliable(CacheValue newValue) throws NosqlCacheException {
		
		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		
		try {
			mRedisCon.markUnavaliable(newValue);
		} catch (NosqlCacheException nce) {
			throw nce;
		} catch(Exception e) {
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}

	}

	@Override
	public int createCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
		
		int rtnValue = 0;
		
		// Blocking is checked before any connection call, as in the other operations.
		if(isRedisBlocking) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
		}
		
		try {
			rtnValue = mRedisCon.createCurrentVersion(newVersions);
		} catch (NosqlCacheException nce) {
			throw nce;
		} catch(Exception e) {
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{"Unexpected Error. Check Nosql common module."});
		} finally {
			
		}
		return rtnValue;

	}


	@Override
	public String getLastHostName() {
		String lastHostName = null;
		
		// Returns null once close has run, so callers must read the host name before closing.
		if(null != mRedisCon) {
			lastHostName = mRedisCon.getLastHostName();	
		}

		return lastHostName;
	}


}
