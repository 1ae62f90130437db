/*
 * Serves query results through a cache for tests. getCachedResult picks the Redis stub or an HBase
 * cache from the version key, reads the cached entry, decodes it when it is usable, and otherwise
 * runs the SQL executor. It writes fresh results back when the entry is missing, dirty or
 * corrupted. At consistency checkpoints it reruns the query and marks the entry unavailable if the
 * results differ. updateWithCacheVersion runs an update and then bumps the stored version in the
 * matching store. The last source type, host name and swallowed error are kept in instance fields,
 * so they describe only the most recent call.
 */
package priralio.test.nosqlcache.redis.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CacheableExecutor;
import priralio.nosqlcache.CommonCache;
import priralio.nosqlcache.LongQueryExcutionManager;
import priralio.nosqlcache.LongRunningExcutionStatus;
import priralio.nosqlcache.NosqlCacheType;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.VersionUpdateExcutor;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.Consistency;
import priralio.nosqlcache.conf.ConsistencyMapper;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseCache;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.hbase.HbaseNosqlResultCacheTestCase;
import priralio.test.nosqlcache.redis.testcase.RedisMultiThreadTestCase;
import priralio.test.nosqlcache.redis.testcase.RedisNosqlResultCacheTestCase;

import org.slf4j.Logger;

public class TestNosqlResultCache  {

//////////// Private Variables ///////////////
	final static Logger gLogger = CLogger.getLogger(TestNosqlResultCache.class);
	
	/**
	 * When true, getCachedResult skips every cache step and only runs the executor.
	 */
	boolean isDevelopmentStage = false;
	/**
	 * Holds the last cache error that was swallowed instead of thrown. It is never cleared on
	 * success, so it can describe an earlier call.
	 */
	NosqlCacheException mLastestException = null;
	/**
	 * USERDB after a query ran, REDIS or HBASE after a cache hit, and REDIS_DB or HBASE_DB after a
	 * write-back.
	 */
	NosqlCacheType mLastType = NosqlCacheType.USERDB;
	
	private String mLastHostName= null;
	//////////// Private Methods ///////////////
	

	private <T> List<T> getCachedResultDummy(CacheableExecutor executor, List<Object> binds, RowKeyList rowKeys, VersionUpdateCheckKey versions) throws SQLException, NosqlCacheException {
		List<T> rtn = null;
		try {
			// rowKeys and versions are ignored here; any failure from the executor is rethrown as
			// is.
			rtn = executor.execute(binds);
		} catch(Throwable e) {
			throw e;
		} finally {
		}
		return rtn;
	}
	
	
	private <T> void updateNewCachedResult(CommonCache cache, RowKeyList rowKeys, VersionUpdateCheckKey currentVersion, List<T> result, boolean isExistInCache) throws NosqlCacheException {
		// A Redis key needs only the Redis version to have been read, while an HBase key needs
		// both. Otherwise nothing is written and no error is raised.
		if((rowKeys.isRedisKey() && currentVersion.isSuccessfullyRetrievedFromRedis()) || 
		   ((!rowKeys.isRedisKey() && currentVersion.isSuccessfullyRetrievedFromHbase() && currentVersion.isSuccessfullyRetrievedFromRedis()))) {
				// If version retrieve from Redis and HBase is failed, we cannot set cached value to NosqlCache below.
				CacheValue newValue = new CacheValue(rowKeys);
				newValue.setAvailiable(true);
				newValue.setCachedInfo(TypeConverter.toBytes(result));
				newValue.setCachedVersion(currentVersion);
				newValue.setCurrupted(false);
				newValue.setExistInCache(isExistInCache);
				cache.updateCacheValue(newValue);	
				mLastType = rowKeys.isRedisKey() ? NosqlCacheType.REDIS_DB : NosqlCacheType.HBASE_DB;
		}
	}
	
	private boolean isCheckPointForConsistency(CacheValue cachedResult) throws NosqlCacheException {
		// Only a live entry (present, clean, intact and available) can be a checkpoint; the
		// consistency policy of its sql id then decides from the usage count.
		if(null == cachedResult || !cachedResult.isExistInCache() || cachedResult.isDirty() || cachedResult.isCurrupted() || !cachedResult.isAvailiable()) {
			return false;
		} else {
			
			Consistency consistency =  ConsistencyMapper.getConsistencyWithSqlId(cachedResult.getRowKeyList().getSqlId());
			return consistency.isConsistencyCheckPoint(cachedResult.getUsageCount());
		}
	}
	
	private <T> boolean isSameResultBetweenCachedResultsAndDBResults(CommonCache cache, List<T> dbResult, CacheValue cachedResult) throws NosqlCacheException {
		// Equality is judged on the serialized bytes, so it depends on how TypeConverter encodes
		// the list.
		byte[] dbResultBytes = TypeConverter.toBytes(dbResult);
		
		if(!TypeConverter.isSameResultSet(dbResultBytes, cachedResult.getCachedInfo())) {
			return false;
		}
		return true;
	}
	
	private boolean checkCurrentCacheResultUsable(CacheValue cacheValue) {
		// A dirty entry is still served for long-running sql ids, so stale data is returned while
		// a refresh is queued. The corrupted flag is not tested here; a failed decode below sets
		// it instead.
		return null != cacheValue &&
	    		cacheValue.isExistInCache() && 
	    		cacheValue.isAvailiable() && 
	    		(!cacheValue.isDirty() || Configuration.getInstance().isLongRunningSqlId(cacheValue.getRowKeyList().getSqlId()));
	}
	
	//////////// Public Methods ///////////////
	
	public <T> List<T> getCachedResult(CacheableExecutor sqlExecutor, List<Object> binds, RowKeyList rowKeys, VersionUpdateCheckKey versions) throws SQLException, NosqlCacheException {
		if(isDevelopmentStage) {
			return getCachedResultDummy(sqlExecutor, binds, rowKeys, versions);
		}
		// Personal tables are cached in HBase, all others in Redis.
		rowKeys.setRedisKey(!versions.hasPersonalTable);
		
		CacheValue cachedResult = null;
		List<T> result = null;
		CommonCache cache = null;
		
		boolean needToExecuteQuery = true;
		boolean needToUpdateCacheResult = true;
		
		try {
			// The break at the end means the body runs exactly once.
			do {
				try {
					
					// The test error ids force a cache failure. The NosqlCacheException catch
					// below swallows it, so the query runs against the user DB and nothing is
					// written back.
					if(RedisNosqlResultCacheTestCase.ERROR_SQL_ID.equals(rowKeys.getSqlId()) ||
							RedisMultiThreadTestCase.ERROR_SQL_ID.equals(rowKeys.getSqlId()) ||
							HbaseNosqlResultCacheTestCase.ERROR_SQL_ID.equals(rowKeys.getSqlId())) {
						throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_ERROR, new String[]{""});
					}
					
					rowKeys.checkRowKeyValidation(); // It throws exception if RowKeyList is not valid. So., let-it go without catching code
					
					
					if(rowKeys.isRedisKey()) {
						cache = new TestRedisCache();	
					} else {
						cache = new HBaseCache();
					}

					cachedResult = cache.getValidCachedResult(rowKeys, versions); 
					
					// Write-back is needed only when an entry object came back and it is missing,
					// dirty or corrupted.
					needToUpdateCacheResult = null != cachedResult && 
												(!cachedResult.isExistInCache() || cachedResult.isDirty() || cachedResult.isCurrupted());
					
				} catch(InvalidParameterException ipe) {
					throw ipe;
				} catch(DataCorruptionException dce) {
					needToUpdateCacheResult = true; // Force to update cache result
				} catch(NosqlCacheException nce) {
					// Ignore NosqlCacheException.
					needToUpdateCacheResult = false;
				}
				
				
				// A stored list whose first element's class differs from the executor's return
				// type counts as corrupt. For example, cached Strings read for an Integer executor
				// throw, fall to the catch, and the query runs instead.
				if(checkCurrentCacheResultUsable(cachedResult)) {
						try {
							result = TypeConverter.toList(cachedResult.getCachedInfo());
							if (result != null && result.size() > 0 ) {
								if (!result.get(0).getClass().equals(sqlExecutor.getReturnType()) ) {
									throw new NosqlCacheException (1017, new String[] {"To cast result set from byte stream to arraylist failed."});
								}
							}
							needToExecuteQuery = false;
							mLastType = rowKeys.isRedisKey() ? NosqlCacheType.REDIS : NosqlCacheType.HBASE;
						} catch(Exception e) {
							
							mLastestException = new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_CAST_EXCEPTION, new String[]{"To cast result set from byte stream to arraylist failed."});
							// Flags the local entry so that the update step below rewrites it: for
							// an existing, non-long-running entry, isCurrupted routes to
							// updateNewCachedResult.
							cachedResult.setCurrupted(true);
							needToUpdateCacheResult = true;
							needToExecuteQuery = true;
						} 
				}		
					
				// The query runs on a miss, and also on a hit that falls on a checkpoint.
				if(isCheckPointForConsistency(cachedResult) || needToExecuteQuery) {
					result = sqlExecutor.execute(binds);
					
					mLastType = NosqlCacheType.USERDB;
				}
					
				// On a checkpoint mismatch, the entry is marked unavailable and not rewritten, and
				// the fresh DB result is returned.
				if(isCheckPointForConsistency(cachedResult) && !isSameResultBetweenCachedResultsAndDBResults(cache, result, cachedResult)) {
					
					cache.markUnavaliable(cachedResult);
					mLastType = NosqlCacheType.USERDB;
					needToUpdateCacheResult = false;
				}
				
				if(needToUpdateCacheResult && null != cachedResult) {
					if(!cachedResult.isExistInCache()) {
						
						// isExistInCache is false in this branch, so the new entry is stored
						// flagged as not yet existing.
						updateNewCachedResult(cache, rowKeys, versions, result, cachedResult.isExistInCache());
						
					} else {
						// Long-running ids are refreshed asynchronously. A request is queued when
						// no build is in progress, or when the current build started more than the
						// retry-sleep seconds ago. With 30 s, a build started 31000 ms ago is
						// queued again. The caller still gets the cached result.
						if(Configuration.getInstance().isLongRunningSqlId(rowKeys.getSqlId())) {
							if(cachedResult.getOnMakingStatus() == LongRunningExcutionStatus.NONE_MAKING.getStatus()) {
								LongQueryExcutionManager.getExecutionManager().addLongRunningRequest(sqlExecutor, binds, rowKeys, versions, cachedResult, 1);
							} else {
								if(System.currentTimeMillis() - cachedResult.getOnMakingDate() > RuntimeAdaptableConfiguration.getInstance().getLongQueryExecutorRetrySleepTimeSec() * 1000) {
									LongQueryExcutionManager.getExecutionManager().addLongRunningRequest(sqlExecutor, binds, rowKeys, versions, cachedResult, 1);									
								}
							}
						} else {	
							if(cachedResult.isDirty() || cachedResult.isCurrupted()) {
								updateNewCachedResult(cache, rowKeys, versions, result, cachedResult.isExistInCache());
							}
						}
					}
				}
				
				
				
				break;
			} while(true);
			
		}
		catch(InvalidParameterException ipe) {
			throw ipe;
		} catch(NosqlCacheException nce) {
			// Cache errors are not raised; whatever result has been computed so far is returned,
			// and it may be null.
			mLastestException = nce;
			// On a cache failure, fall back to the result from the user DB.
			needToUpdateCacheResult = false;
		} finally {
			// Runs on every path, thrown exceptions included, so the host name is recorded and the
			// connection released.
			if(cache != null) {
				mLastHostName = cache.getLastHostName();
				cache.close();
			}	
			
		}
		
		return result;
	}

	
	/**
	 * Runs the statement directly with no cache lookup. conn, rowKeys and versions are not used,
	 * and an error while closing the ResultSet is ignored.
	 */
	@Deprecated
	public List<Object[]> getCachedResultFromStatement(Connection conn, PreparedStatement stmt, RowKeyList rowKeys, VersionUpdateCheckKey versions) throws SQLException  {
		ResultSet rs = null;
		
		try {
			rs = stmt.executeQuery();
			
			return getRowFromResultSet( rs );
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle){
				}
			}
			
		}		
		
	}
	
	/**
	 * Every column is read with getString, so each row holds Strings or nulls.
	 */
	@Deprecated
	private List<Object[]> getRowFromResultSet(ResultSet rs) throws SQLException {
		
		ResultSetMetaData meta = rs.getMetaData();
		int columns = meta.getColumnCount();
		
		List<Object[]> rtn = new ArrayList<Object[]>();
		
		while(rs.next()) {
			Object[] row = new Object[columns];
			for(int cnt = 0; cnt < columns; cnt++) {
				 // JDBC column indexes start at 1
				 row[cnt] = rs.getString(cnt + 1);
			}
			rtn.add(row);
		}
		
		return rtn;
	}
	
	/**
	 * The version is bumped only after the update succeeds. A version failure is stored in
	 * mLastestException and the row count is still returned, while an SQLException from the update
	 * propagates.
	 */
	public int updateWithCacheVersion(VersionUpdateExcutor executor, List<Object> binds, VersionUpdateCheckKey versions) throws SQLException {
		int rtn = 0;
		
		CommonCache cache = null;
		
		try {
			rtn = executor.execute(binds);
			
			try {
				// Uses the same store mapping as getCachedResult: personal tables go to HBase,
				// others to Redis.
				if(versions.hasPersonalTable) {
					cache = new HBaseCache();
				} else {
					cache = new TestRedisCache();
				}
				
				cache.updateCurrentVersion(versions);
					
				
			} catch(NosqlCacheException nce) {
				throw nce;
			} catch(Exception e) {
				// Any other failure is wrapped so that the outer catch records it instead of
				// letting it propagate.
				throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[]{""});
			}	
		} catch(NosqlCacheException nce) {
			mLastestException = nce;
			
		
		} finally {
			if(cache != null) {
				mLastHostName = cache.getLastHostName();
				cache.close();
			}	
		}
		
		return rtn;
	}
	
	/**
	 * Runs the update only; no cache version is changed.
	 */
	@Deprecated
	public int updateWithCacheVersion(Connection conn, PreparedStatement pstmt, VersionUpdateCheckKey versions) throws SQLException {

		
		int rtn = 0;
		
		try {
			
			rtn = pstmt.executeUpdate();
			
		} catch(Throwable e) {
			throw e;
		} finally {
			
		}
		
		return rtn;
	}
	
	public NosqlCacheType getLastExecutionCacheType() {
		return mLastType;
	}

	public String getLastHostName() {
		return mLastHostName;
	}

	public NosqlCacheException getLastException() {
		return mLastestException;
	}

}
