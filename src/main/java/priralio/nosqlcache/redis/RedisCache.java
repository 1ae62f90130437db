/*
 * A Redis-backed CommonCache that hands each operation to a RedisHAConnection created in the
 * constructor. Except getLastHostName, every method first checks the runtime Redis blocking switch
 * and throws a NOSQL_BLOCK NosqlCacheException when it is set. A NosqlCacheException from the
 * connection reaches the caller unchanged. Any other exception is logged and wrapped in an
 * ECODE_COMMON_ERROR NosqlCacheException with the original as its cause. close releases the
 * connection and clears the field.
 */
package priralio.nosqlcache.redis;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CommonCache;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public class RedisCache extends CommonCache {
	static final Logger gLogger = CLogger.getLogger(RedisCache.class);

    /**
     * The connection every operation goes through; null once close has run.
     */
    RedisHAConnection mRedisCon  = null;

	public RedisCache() throws NosqlCacheException
    {
        // The switch is checked here and again in each method, so turning it on at runtime blocks
        // an existing cache on its next call.
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
		mRedisCon = new RedisHAConnection();   
	}

	@Override
    public CacheValue getValidCachedResult(RowKeyList rowKeys, VersionUpdateCheckKey versions)
            throws NosqlCacheException {
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        
        CacheValue cachedResult = null;
		
        VersionUpdateCheckKey currentVersion = null; 

		try {
			cachedResult = mRedisCon.getCacheValue(rowKeys);
            currentVersion = mRedisCon.getCurrentVersion(versions);
            if(cachedResult.isExistInCache() == true) {
                // Only a hit is checked for dirtiness against the version just read and has its
                // usage count raised; a miss is returned without either.
                cachedResult.setDirty(checkDirty(cachedResult,currentVersion));
                mRedisCon.increaseUsageCount(cachedResult);
            }
		} catch (NosqlCacheException nce) {
            //TODO : 예외 처리 (connection 문제 시 처리)
            throw nce;
		} catch (Exception e) {
			// The log keeps the full stack trace, and the wrapped exception carries e as its
			// cause.
			gLogger.error(e.getMessage(),e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[] { "Unexpected Error. Check Nosql common module." });
		}
		
		return cachedResult;

	}

	@Override
	public void close() {
       // A second call finds the field null and only sets it to null again.
       if(mRedisCon!=null)
        {
            mRedisCon.close();
        }
        mRedisCon = null;
	}

	@Override
	public int updateCacheValue(CacheValue newValue) throws NosqlCacheException
    { 
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }

		int rtnValue = 0;
		
		try {
			// The connection's return value is passed through unchanged.
			rtnValue=mRedisCon.updateCacheValue(newValue);			
		} catch (NosqlCacheException nce) {
			//TODO: 예외 처리 (connection 문제 시 처리)
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(),e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[] { "Unexpected Error. Check Nosql common module." });
		}

		return rtnValue;
	}

	@Override
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions) throws NosqlCacheException
    {
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        
		int rtnValue = 0;

		try {
			// The connection's return value is passed through unchanged.
			rtnValue=mRedisCon.updateCurrentVersion(newVersions);
		} catch (NosqlCacheException nce) {
			//TODO: 예외 처리 (connection 문제 시 처리)
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(),e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[] { "Unexpected Error. Check Nosql common module." });
		}

		return rtnValue;
	}

	@Override
	public CacheValue getCacheValue(RowKeyList rowKeys)
			throws NosqlCacheException
    {
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }

        CacheValue rtnValue = null;
        
		try {
			rtnValue = mRedisCon.getCacheValue(rowKeys);
		} catch (NosqlCacheException nce) {
			//TODO: 예외 처리 (connection 문제 시 처리)
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(),e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[] { "Unexpected Error. Check Nosql common module." });
		}
        
        return rtnValue;
	}

	@Override
	public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeys) throws NosqlCacheException
    {
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        
		VersionUpdateCheckKey rtnValue = null;

		try {
			// Returns whatever the connection reports for the given keys.
			rtnValue=mRedisCon.getCurrentVersion(checkKeys);
		} catch (NosqlCacheException nce) {
			// TODO: 예외 처리 (connection 문제 시 처리)
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[] { "Unexpected Error. Check Nosql common module." });
		}

		return rtnValue;
	}

	@Override
	public void increaseUsageCount(CacheValue newValue) throws NosqlCacheException
    {
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }

		try {
            // Called directly here, while getValidCachedResult also calls it on each cache hit.
            mRedisCon.increaseUsageCount(newValue);
		} catch (NosqlCacheException nce) {
			// TODO: 예외 처리 (connection 문제 시 처리)
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[] { "Unexpected Error. Check Nosql common module." });
		}
	}

	@Override
	public void markUnavaliable(CacheValue newValue) throws NosqlCacheException
    {
        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }

		try{
            // Same pattern as the other writes: block check, delegate, wrap only
            // non-NosqlCacheException failures.
            mRedisCon.markUnavaliable(newValue);
		} catch(NosqlCacheException nce){
            throw nce;
		} catch (Exception e){
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String [] {"Unexpected Error. Check Nosql common module."});
		}
	}

	@Override
	public int createCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
		// The result is declared before the block check; a blocked call throws before it is used.
		int rtnValue=0;

        if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
        {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }

		try {
			rtnValue=mRedisCon.createCurrentVersion(newVersions);
        } catch(NosqlCacheException nce){
            throw nce;
		} catch (Exception e){
			gLogger.error(e.getMessage(),e);
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String [] {"Unexpected Error. Check Nosql common module."});
		}
		
		return rtnValue;
	}

	@Override
	public String getLastHostName(){
		String lastHostName = null;
		if(null!=mRedisCon){
			lastHostName = mRedisCon.getLastHostName();
		}
		return lastHostName;
	}
}
