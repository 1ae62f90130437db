/*
 * Wraps one pooled Redis read connection obtained from TestRedisPoolManager and forwards each
 * CacheConnection call to it, swapping in a replacement when a call fails with a plain
 * NosqlCacheException. Lookups retry once on a connection from another pool; usage, availability
 * and value writes retry once on a connection from the same pool. Version creation and update go
 * first to a master-pool connection opened and closed within the call, falling back to the held
 * connection. InvalidParameterException and DataCorruptionException always propagate without
 * retry, and every method throws connection-failed while no connection is held.
 */
package priralio.test.nosqlcache.redis.stub;

import priralio.nosqlcache.CacheConnection;
import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;

public class TestRedisHAConnection  implements CacheConnection {

	public static int sQueryCount = 0;	
	
	/**
	 * Held connection shared by all operations; it is null after close, or after a failover whose
	 * replacement lookup threw or returned nothing, and each operation checks for null before
	 * using it.
	 */
	public TestRedisConnection  slaveConnection = null; 
	
	/**
	 * Server of the parent pool of the most recently recorded connection; it only changes when a
	 * connection with a parent pool is recorded, so a failed acquisition keeps the previous value.
	 */
	private String mLastHostName = null; 

	/**
	 * Takes a connection from the default pool; on a plain NosqlCacheException it asks for one
	 * from another pool, passing newConnection, which is still null because the first call threw
	 * before assigning it.
	 */
	public TestRedisHAConnection() throws NosqlCacheException {
		  TestRedisConnection newConnection = null;
			try {
				newConnection =  TestRedisPoolManager.getPoolManager().getConnection();
				slaveConnection = newConnection;
			} catch (InvalidParameterException ipe)
			{
				// Caught before the general NosqlCacheException so that parameter and corruption
				// errors propagate unchanged instead of entering the fallback branch.
				throw ipe;
			} catch (DataCorruptionException dce)
			{
				throw dce;
			} catch (NosqlCacheException nce)
			{
				// NO POOL, NO AVALIABLE SERVER
				// use a SlaveConnection from another pool. 
				newConnection =  TestRedisPoolManager.getPoolManager().getConnectionFromOtherPool(newConnection);
				slaveConnection = newConnection;
			} finally {
				// for Check the Last connection used Host name 
				setLastHostName(slaveConnection);
				
				if(newConnection != slaveConnection)
				{
					if(newConnection != null)
					{
						newConnection.close();
					}
				}
			}
	}
	
	/**
	 * Reads through the held connection; on a connection-level failure it penalises that
	 * connection's pool, closes it, and repeats the read once on a connection from a different
	 * pool, whose failure is thrown to the caller.
	 */
	@Override
	public CacheValue getCacheValue(RowKeyList rowKeys)
			throws NosqlCacheException {
		CacheValue rtnValue = null;
		
		if(slaveConnection == null)
		{
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		
		try {
			rtnValue = slaveConnection.getCacheValue(rowKeys);
		} catch (InvalidParameterException ipe) {
			throw ipe;
		} catch (DataCorruptionException dce) {
			throw dce;
		} catch (NosqlCacheException nce)
		{
			// Increase Pool Fail Count; ReConnect => Do Again 
			TestRedisConnection originConnection = slaveConnection;
			// The fail count is raised before close so it is recorded against the pool of the
			// connection that actually failed.
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();

			// During Free Slave; Get Another Pool's Slave 
			slaveConnection = null;
			
			TestRedisConnection anotherConnection =  null; 
			try {
				// The failed connection is passed so the manager can pick a pool other than the
				// one that just failed.
				anotherConnection = TestRedisPoolManager.getPoolManager().getConnectionFromOtherPool(originConnection);
				if ( anotherConnection == null)
				{
					throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
					
				}

				slaveConnection = anotherConnection; 
				rtnValue = slaveConnection.getCacheValue(rowKeys);
				
			} catch (NosqlCacheException nce2)
			{
				throw nce2;
			} finally {
				// Records the replacement's host; when no replacement was obtained the field is
				// null here and the previous host name is kept.
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection) {
					if (anotherConnection != null) {
						anotherConnection.close();
					}
				}
			}
		} 

		return rtnValue;
	}

	/**
	 * Same failover as getCacheValue: one retry on a connection from another pool, with the failed
	 * pool's fail count raised first.
	 */
	@Override
	public VersionUpdateCheckKey getCurrentVersion(
			VersionUpdateCheckKey checkKeys) throws NosqlCacheException {

		VersionUpdateCheckKey rtnValue = null;

		if(slaveConnection == null)
		{
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		
		try {
			rtnValue = slaveConnection.getCurrentVersion(checkKeys);
		} catch (InvalidParameterException ipe) {
			throw ipe;
		} catch (DataCorruptionException dce) {
			throw dce;
		} catch (NosqlCacheException nce)
		{
			// Increase Pool Fail Count; ReConnect => Do Again 
			TestRedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();

			// During Free Slave; Get Another Pool's Slave 
			slaveConnection = null;
			
			TestRedisConnection anotherConnection =  null; 
			try {
				anotherConnection = TestRedisPoolManager.getPoolManager().getConnectionFromOtherPool(originConnection);
				if ( anotherConnection == null)
				{
					throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
					
				}

				slaveConnection = anotherConnection; 
				rtnValue = slaveConnection.getCurrentVersion(checkKeys);
				
			} catch (NosqlCacheException nce2)
			{
				throw nce2;
			} finally {
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection) {
					if (anotherConnection != null) {
						anotherConnection.close();
					}
				}
			}
		} 

		return rtnValue;
	}

	/**
	 * Unlike the lookups, the retry uses another connection from the same pool as the failed one;
	 * the result of getConnectionFromSamePool is used without a null check.
	 */
	@Override
	public void increaseUsageCount(CacheValue newValue)
			throws NosqlCacheException {
		if(slaveConnection == null)
		{
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}

		try {
			slaveConnection.increaseUsageCount(newValue);
		} catch (InvalidParameterException ipe) {
			throw ipe;
		} catch (DataCorruptionException dce) {
			throw dce;
		} catch (NosqlCacheException nce)
		{
			// Increase Pool Fail Count; ReConnect => Do Again 
			TestRedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();

			// During Free Slave; Get Another Slave from the same Pool 
			slaveConnection = null;
			
			TestRedisConnection anotherConnection =  null; 
			try {
				anotherConnection = TestRedisPoolManager.getPoolManager().getConnectionFromSamePool(originConnection);
				slaveConnection = anotherConnection; 
				slaveConnection.increaseUsageCount(newValue);
				
			} catch (NosqlCacheException nce2)
			{
				throw nce2;
			} finally {
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection) {
					if (anotherConnection != null) {
						anotherConnection.close();
					}
				}
			}
		} 

		return;
	}

	/**
	 * Same same-pool failover as increaseUsageCount, applied to marking the value unavailable.
	 */
	@Override
	public void markUnavaliable(CacheValue newValue)
			throws NosqlCacheException {
		if(slaveConnection == null)
		{
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}

		try {
			slaveConnection.markUnavaliable(newValue);
		} catch (InvalidParameterException ipe) {
			throw ipe;
		} catch (DataCorruptionException dce) {
			throw dce;
		} catch (NosqlCacheException nce)
		{
			// Increase Pool Fail Count; ReConnect => Do Again 
			TestRedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();

			// During Free Slave; Get Another Slave from the same Pool 
			slaveConnection = null;
			
			TestRedisConnection anotherConnection =  null; 
			try {
				anotherConnection = TestRedisPoolManager.getPoolManager().getConnectionFromSamePool(originConnection);
				slaveConnection = anotherConnection; 
				slaveConnection.markUnavaliable(newValue);
				
			} catch (NosqlCacheException nce2)
			{
				throw nce2;
			} finally {
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection) {
					if (anotherConnection != null) {
						anotherConnection.close();
					}
				}
			}
		} 

		return;
	}

	/**
	 * Returns the underlying connection's result from whichever attempt succeeded; the same-pool
	 * failover matches increaseUsageCount.
	 */
	@Override
	public int updateCacheValue(CacheValue newValue) throws NosqlCacheException {
		int rtnValue = 0;
		if(slaveConnection == null)
		{
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}

		try {
			rtnValue = slaveConnection.updateCacheValue(newValue);
		} catch (InvalidParameterException ipe) {
			throw ipe;
		} catch (DataCorruptionException dce) {
			throw dce;
		} catch (NosqlCacheException nce)
		{
			// Increase Pool Fail Count; ReConnect => Do Again 
			TestRedisConnection originConnection = slaveConnection;
			slaveConnection.increasePoolFailCount();
			slaveConnection.close();

			// During Free Slave; Get Another Slave from the same Pool 
			slaveConnection = null;
			
			TestRedisConnection anotherConnection =  null; 
			try {
				anotherConnection = TestRedisPoolManager.getPoolManager().getConnectionFromSamePool(originConnection);
				slaveConnection = anotherConnection; 
				rtnValue = slaveConnection.updateCacheValue(newValue);
				
			} catch (NosqlCacheException nce2)
			{
				throw nce2;
			} finally {
				setLastHostName(slaveConnection);
				if (slaveConnection != anotherConnection) {
					if (anotherConnection != null) {
						anotherConnection.close();
					}
				}
			}
		} 
		return rtnValue;
		
	}

	/**
	 * Writes through a fresh master-pool connection; on a plain failure it raises the master
	 * pool's fail count and repeats the update on the held connection, which must therefore be
	 * non-null even though the master is tried first.
	 */
	@Override
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
		
		int rtnValue = 0;

		if(slaveConnection == null)
		{
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		
		TestRedisConnection masterConnection = null; 

		try {
			masterConnection = (TestRedisConnection) TestRedisPoolManager.getPoolManager().getRedisMasterPool().getConnection();
			rtnValue =  masterConnection.updateCurrentVersion(newVersions);
			
		}catch (InvalidParameterException ipe) {
				throw ipe;
		}catch (DataCorruptionException dce) {
				throw dce;
		}catch (NosqlCacheException nce)
		{
			// masterConnection is null here when getConnection itself threw, so no master pool is
			// penalised in that case.
			if (null != masterConnection ) { masterConnection.increasePoolFailCount(); }
			
			try {
				rtnValue =  slaveConnection.updateCurrentVersion(newVersions);
				
			}catch (NosqlCacheException nce2)
			{
					throw nce2;
			}

		} finally {
			// Records the master's host only; when the master could not be obtained the host name
			// keeps its earlier value even if the held connection served the update.
			setLastHostName(masterConnection);

	    	if (masterConnection != null)
	    	{
	    		// The master connection is closed on every path, while the held connection stays
	    		// open for later calls.
	    		masterConnection.close();
	    	}
		} 

		return rtnValue;
	}

	/**
	 * Closes and clears the held connection; a second call does nothing, and later operations
	 * throw connection-failed.
	 */
	@Override
	public void close() {
		if ( slaveConnection != null)
		{
			slaveConnection.close();
		}
		
		slaveConnection = null; 
	}

	/**
	 * Same master-first pattern as updateCurrentVersion: penalise the master pool on failure, fall
	 * back to the held connection, and always close the master.
	 */
	@Override
	public int createCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
		int rtnValue = 0;

		if(slaveConnection == null)
		{
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		
		TestRedisConnection masterConnection = null; 

		try {
			masterConnection = (TestRedisConnection) TestRedisPoolManager.getPoolManager().getRedisMasterPool().getConnection();
			rtnValue =  masterConnection.createCurrentVersion(newVersions);
			
		}catch (InvalidParameterException ipe) {
				throw ipe;
		}catch (DataCorruptionException dce) {
				throw dce;
		}catch (NosqlCacheException nce)
		{
			if (null != masterConnection ) { masterConnection.increasePoolFailCount(); }
			
			try {
				rtnValue =  slaveConnection.createCurrentVersion(newVersions);
				
			}catch (NosqlCacheException nce2)
			{
					throw nce2;
			}

		} finally {
			// Save the Last used Host Name
			setLastHostName(masterConnection);
			

	    	if (masterConnection != null)
	    	{
	    		masterConnection.close();
	    	}
		} 
		
		return rtnValue;
	}

	
	/**
	 * Null until a connection with a parent pool has been recorded.
	 */
	public String getLastHostName() {
		return mLastHostName;
	}

	/**
	 * Accepts null, and a connection without a parent pool, by leaving the stored name untouched;
	 * otherwise copies that pool's server field.
	 */
	public void setLastHostName(TestRedisConnection connection) {
		if ( ( null != connection ) && (null != connection.getParentPool() ) ) {
			this.mLastHostName = connection.getParentPool().server;
		}
	}


}
