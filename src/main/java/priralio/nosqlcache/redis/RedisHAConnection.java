/*
 * Wraps one pooled RedisConnection from RedisPoolManager and forwards each cache call to it,
 * replacing that connection when a call fails with a general NosqlCacheException. The two reads
 * retry once on a connection from another pool, while usage, unavailable and cache-value writes
 * retry once on a connection from the same pool. Version create and update go first to a fresh
 * master-pool connection and fall back to the held connection. InvalidParameterException and
 * DataCorruptionException are rethrown unchanged, without retry, and mLastHostName records the
 * server of the last pool used.
 */
package priralio.nosqlcache.redis;

import priralio.nosqlcache.CacheConnection;
import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public class RedisHAConnection implements CacheConnection{
	static final Logger gLogger = CLogger.getLogger(RedisHAConnection.class);	
	/**
	 * The held connection; null after close or after a retry that failed, and every call then
	 * throws ECODE_REDIS_CONNECTION_FAILED.
	 */
	RedisConnection slaveConnection = null;
	
	/**
	 * Only set from a connection whose parent pool is known, so it keeps its previous value
	 * otherwise.
	 */
	private String mLastHostName=null;
	
	public RedisHAConnection() throws NosqlCacheException{
		RedisConnection newConnection = null;
		try {
			newConnection = RedisPoolManager.getPoolManager().getConnection();
			slaveConnection = newConnection;
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			// If getConnection threw, newConnection is still null here, so the other-pool request
			// is given null as the origin.
			gLogger.warn(nce.getErrorMessage() + " --> Get another pool connection");
			newConnection = RedisPoolManager.getPoolManager().getConnectionFromOtherPool(newConnection);
			slaveConnection = newConnection;
		} finally{
			// Runs even when the fallback throws, so a failed construction does not skip recording
			// the host; the exception then escapes the constructor.
			setLastHostName(slaveConnection);
			if (newConnection != slaveConnection && newConnection != null){
				newConnection.close();
			}
		}
	}
	
	public CacheValue getCacheValue(RowKeyList rowKeys) throws NosqlCacheException{
		CacheValue rtnValue = null;
		// Guards against use after close or after a failed failover.
		if (slaveConnection == null){
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		try {
			rtnValue = slaveConnection.getCacheValue(rowKeys);
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			gLogger.warn(nce.getErrorMessage() + " --> Get another pool connection");
			// The origin is kept because the pool manager needs it to choose a different pool once
			// the field is cleared.
			RedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();
			// Cleared before retrying so that if the retry fails, the wrapper holds no closed
			// connection and later calls fail fast at the null check.
			slaveConnection = null;
			RedisConnection anotherConnection = null;
			try{
				anotherConnection = RedisPoolManager.getPoolManager().getConnectionFromOtherPool(originConnection);
				// A null result from the other pool is turned into a connection-failed error
				// instead of a NullPointerException on the next line.
				if (anotherConnection == null){
					throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
				}
				slaveConnection = anotherConnection;
				// Only one retry is made; a second failure propagates to the caller with the field
				// already pointing at the new connection.
				rtnValue = slaveConnection.getCacheValue(rowKeys);
			} catch (NosqlCacheException nce2) {
				throw nce2;
			} finally{
				// Records the host of the replacement connection, or nothing if the field is still
				// null because no replacement was obtained.
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection && anotherConnection != null){
					anotherConnection.close();
				}
			}
		}
		return rtnValue;
	}
	
	/**
	 * Same failover as getCacheValue: one retry on a connection from another pool.
	 */
	public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeys) throws NosqlCacheException{
		VersionUpdateCheckKey rtnValue = null;
		if (slaveConnection == null){
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		try {
			rtnValue = slaveConnection.getCurrentVersion(checkKeys);
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			gLogger.warn(nce.getErrorMessage() + " --> Get another pool connection");
			RedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();
			slaveConnection = null;
			RedisConnection anotherConnection = null;
			try{
				anotherConnection = RedisPoolManager.getPoolManager().getConnectionFromOtherPool(originConnection);
				if (anotherConnection == null){
					throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
				}
				slaveConnection = anotherConnection;
				rtnValue = slaveConnection.getCurrentVersion(checkKeys);
			} catch (NosqlCacheException nce2) {
				throw nce2;
			} finally{
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection && anotherConnection != null){
					anotherConnection.close();
				}
			}
		}
		return rtnValue;
	}
	
	/**
	 * Unlike the reads, this write retries on a connection from the same pool as the failed one.
	 */
	public void increaseUsageCount(CacheValue newValue) throws NosqlCacheException{
		if (slaveConnection == null){
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		try {
			slaveConnection.increaseUsageCount(newValue);
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			gLogger.warn(nce.getErrorMessage() + " --> Get same pool connection");
			RedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();
			slaveConnection = null;
			RedisConnection anotherConnection = null;
			try{
				// Unlike the read paths, a null result here is not checked before use.
				anotherConnection = RedisPoolManager.getPoolManager().getConnectionFromSamePool(originConnection);
				slaveConnection = anotherConnection;
				slaveConnection.increaseUsageCount(newValue);
			} catch (NosqlCacheException nce2) {
				throw nce2;
			} finally{
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection && anotherConnection != null){
					anotherConnection.close();
				}
			}
		}
	}

	/**
	 * Same-pool single retry, as in increaseUsageCount.
	 */
	public void markUnavaliable(CacheValue newValue) throws NosqlCacheException{
		if (slaveConnection == null){
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		try {
			slaveConnection.markUnavaliable(newValue);
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			gLogger.warn(nce.getErrorMessage() + " --> Get same pool connection");
			RedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();
			slaveConnection = null;
			RedisConnection anotherConnection = null;
			try{
				anotherConnection = RedisPoolManager.getPoolManager().getConnectionFromSamePool(originConnection);
				slaveConnection = anotherConnection;
				slaveConnection.markUnavaliable(newValue);
			} catch (NosqlCacheException nce2) {
				throw nce2;
			} finally{
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection && anotherConnection != null){
					anotherConnection.close();
				}
			}
		}
	}
	
	/**
	 * Same-pool single retry; the returned int is whatever the underlying connection reports, and
	 * stays 0 only if no call completes.
	 */
	public int updateCacheValue(CacheValue newValue) throws NosqlCacheException{
		int rtnValue = 0;
		if (slaveConnection == null){
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		try {
			rtnValue = slaveConnection.updateCacheValue(newValue);
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			gLogger.warn(nce.getErrorMessage() + " --> Get same pool connection");
			RedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();
			slaveConnection = null;
			RedisConnection anotherConnection = null;
			try{
				anotherConnection = RedisPoolManager.getPoolManager().getConnectionFromSamePool(originConnection);
				slaveConnection = anotherConnection;
				rtnValue = slaveConnection.updateCacheValue(newValue);
			} catch (NosqlCacheException nce2) {
				throw nce2;
			} finally{
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection && anotherConnection != null){
					anotherConnection.close();
				}
			}
		}
		return rtnValue;
	}
	
	/**
	 * The held connection is used only as a fallback here; a master connection is borrowed per
	 * call and closed in finally.
	 */
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions) throws NosqlCacheException{
		int rtnValue = 0;
		if (slaveConnection == null){
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		
		RedisConnection masterConnection = null;
		try {
			// If getConnection itself throws, masterConnection stays null, so no fail count is
			// recorded and close is skipped.
			masterConnection = (RedisConnection) RedisPoolManager.getPoolManager().getRedisMasterPool().getConnection();
			rtnValue = masterConnection.updateCurrentVersion(newVersions);
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			// master failed: fall back to writing through the slave connection
			gLogger.warn(nce.getErrorMessage() + " --> updateCurrentVersion in master and slave");
			// Only the master pool is charged for the failure; the fallback below does not count
			// failures or replace the held connection.
			if(null != masterConnection) masterConnection.increasePoolFailCount();
			try{
				rtnValue = slaveConnection.updateCurrentVersion(newVersions);
			} catch (NosqlCacheException nce2) {
				throw nce2;
			}
		} finally{
			// With a null master the last host name is left unchanged, even when the fallback
			// wrote through the held connection.
			setLastHostName(masterConnection);
			if(masterConnection != null) masterConnection.close();
		}
		return rtnValue;
	}

	@Override
	public void close(){
		if (slaveConnection != null){
			slaveConnection.close();
		}
		slaveConnection = null;
	}

	/**
	 * Mirrors updateCurrentVersion: master first, held connection as fallback, master always
	 * closed.
	 */
	public int createCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
		int rtnValue = 0;
		if (slaveConnection == null){
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		
		RedisConnection masterConnection = null;
		try {
			masterConnection = (RedisConnection) RedisPoolManager.getPoolManager().getRedisMasterPool().getConnection();
			rtnValue = masterConnection.createCurrentVersion(newVersions);
		} catch (InvalidParameterException ipe){
			throw ipe;
		} catch (DataCorruptionException dce){
			throw dce;
		} catch (NosqlCacheException nce){
			// master failed: fall back to writing through the slave connection
			gLogger.warn(nce.getErrorMessage() + " --> createCurrentVersion in master and slave");
			if(null != masterConnection) masterConnection.increasePoolFailCount();
			try{
				rtnValue = slaveConnection.createCurrentVersion(newVersions);
			} catch (NosqlCacheException nce2) {
				throw nce2;
			}
		} finally{
			setLastHostName(masterConnection);
			if(masterConnection != null)masterConnection.close();
		}
		return rtnValue;
	}

	public String getLastHostName() {
		return mLastHostName;
	}
	/**
	 * Ignores a null connection or one without a parent pool, so callers may pass the result of a
	 * failed lookup.
	 */
	public void setLastHostName(final RedisConnection connection) {
		if(null != connection
				&& null != connection.getParentPool()){
			this.mLastHostName = connection.getParentPool().server;
		}
	}
}
