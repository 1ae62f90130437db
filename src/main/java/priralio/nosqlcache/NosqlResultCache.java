/*
 * Serves query results from a Redis or HBase cache placed in front of a database, and keeps that
 * cache consistent with the database. getCachedResult validates the row key and picks the store
 * from the version key. It then reads the entry and decides whether to serve it, query the
 * database, or do both at a consistency checkpoint. Afterwards it rewrites the entry, marks it
 * unavailable, or hands a long-running refresh to LongQueryExcutionManager. updateWithCacheVersion
 * runs a write and then bumps the HBase version for personal tables. Every public cached call
 * overwrites the instance fields that the getters report, so those fields describe only the most
 * recent call.
 */
package priralio.nosqlcache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.Consistency;
import priralio.nosqlcache.conf.ConsistencyMapper;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseCache;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.runtimestat.MBeanRegister;
import priralio.nosqlcache.util.AnchorStopWatch;
import priralio.nosqlcache.util.CacheSelector;
import priralio.nosqlcache.util.TypeConverter;

import org.slf4j.Logger;

public class NosqlResultCache {
     final static Logger gLogger = CLogger.getLogger(NosqlResultCache.class);
     /**
      * Not cleared when a call starts, so it keeps the most recent recorded failure until another
      * call replaces it; cache-side errors that are swallowed land here instead of being thrown.
      */
     NosqlCacheException mLastestException = null;
     /**
      * Records where the last call got or put its data. USERDB means a database result, REDIS or
      * HBASE means served from cache, REDIS_DB or HBASE_DB means a database result written to
      * cache, and HBASE_WR means a version bump.
      */
     NosqlCacheType mLastType = NosqlCacheType.USERDB;
     private String mLastHostName = null;
     /**
      * Set from the stopwatch only when a call reaches its normal end; test-mode returns and
      * thrown exceptions leave the previous value in place.
      */
     private long mElapsedTime = 0;

     static {
          // Runs once, at class initialization, so the MBeans are registered before the first
          // instance exists.
          MBeanRegister.registerBeans();
     }


     /**
      * Test-mode path: runs the query straight against the database and ignores row keys and
      * versions, so the cache is neither read nor written. Unlike executeQuery, a SQLException
      * reaches the caller unwrapped.
      */
     @SuppressWarnings("unchecked")
     private <T>List<T> getCachedResultDummy(CacheableExecutor executor, List<Object> binds, RowKeyList rowKeys, VersionUpdateCheckKey versions) throws SQLException, NosqlCacheException {
          List<T> returned = null;

          try {
               returned = executor.execute(binds);
          }
          finally {

          }

          return returned;
     }

     /**
      * Update new value to cache
      *
      * @param <T>
      * @param cache
      * @param rowKeys
      * @param currentVersion
      * @param result
      * @param isExistInCache
      * @throws NosqlCacheException
      */
     private <T>void updateNewCachedResult(CommonCache cache, RowKeyList rowKeys,
                    VersionUpdateCheckKey currentVersion, List<T> result, boolean isExistInCache) throws NosqlCacheException {

          // This method writes only when the version key was read back successfully. A Redis entry
          // needs the Redis read, while an HBase entry needs both the HBase and the Redis reads;
          // otherwise the method silently does nothing.
          if(((rowKeys.isRedisKey() && currentVersion.isSuccessfullyRetrievedFromRedis())||
               (!rowKeys.isRedisKey() && currentVersion.isSuccessfullyRetrievedFromHbase() && currentVersion.isSuccessfullyRetrievedFromRedis()))) {
               CacheValue newValue = new CacheValue(rowKeys);
               newValue.setAvailiable(true);
               // The whole result list is serialized here, and getCachedResult reverses this with
               // TypeConverter.toList before checking the first element's class.
               newValue.setCachedInfo(TypeConverter.toBytes(result));
               newValue.setCachedVersion(currentVersion);
               newValue.setCurrupted(false);
               newValue.setExistInCache(isExistInCache);

               cache.updateCacheValue(newValue);
               // The *_DB types record that the returned data came from the database and was also
               // stored.
               mLastType = rowKeys.isRedisKey() ? NosqlCacheType.REDIS_DB : NosqlCacheType.HBASE_DB;
          }
     }

     /**
      * Check requested sql matched to consistencyGroup and be consistency checkpoint.
      *
      * @param cachedResult
      * @return
      * @throws NosqlCacheException
      */
     private boolean isCheckPointForConsistency(CacheValue cachedResult) throws NosqlCacheException {
          // Only a clean, available, uncorrupted entry already present in the cache can be a
          // checkpoint. The consistency rule for its SQL ID then decides, from the entry's usage
          // count, whether this request must also query the database to compare.
          if(null != cachedResult && cachedResult.isExistInCache() && !cachedResult.isDirty() && !cachedResult.isCurrupted() && cachedResult.isAvailiable()) {
               Consistency consistency = ConsistencyMapper.getConsistencyWithSqlId(cachedResult.getRowKeyList().getSqlId());
               return consistency.isConsistencyCheckPoint(cachedResult.getUsageCount());
          }

          return false;
     }

     /**
      * Check database result and cache result is same result set
      *
      * @param <T>
      * @param dbResult
      * @param cachedResult
      * @return
      * @throws NosqlCacheException
      */
     @SuppressWarnings("unchecked")
     private <T> boolean isSameResultBetweenCachedResultsAndDBResults(CommonCache cache, List<T> dbResult, CacheValue cachedResult) throws NosqlCacheException {
          // The database result is serialized the same way a stored entry is, so the two byte
          // forms can be compared directly.
          byte[] dbResultBytes = TypeConverter.toBytes(dbResult);
          if(!TypeConverter.isSameResultSet(dbResultBytes, cachedResult.getCachedInfo())) {
               return false;
          }
          return true;
     }


     /**
      * Check whether current cache value is usable.
      *
      * @param cacheValue
      * @return
      */
     private boolean checkCurrentCacheResultUsable(CacheValue cacheValue) {
          // A dirty entry can still be served, but only for long-running SQL IDs. Those entries
          // are refreshed asynchronously further down instead of being rewritten inline. A
          // corrupted entry is never served.
          return null != cacheValue && cacheValue.isExistInCache() && cacheValue.isAvailiable() && !cacheValue.isCurrupted() && (!cacheValue.isDirty() || Configuration.getInstance().isLongRunningSqlId(cacheValue.getRowKeyList().getSqlId()));
     }

     /**
      * Execute query directly against database.
      */
     @SuppressWarnings("rawtypes")
     public List executeQuery(CacheableExecutor sqlExecutor, List<Object> parameters) throws NosqlCacheException {
          try {
               // A SQLException is rewrapped with ECODE_COMMON_QUERY_EXECUTION_ERROR.
               // getCachedResult rethrows exactly that code while dropping other cache errors, so
               // this code must stay distinct from the cache error codes.
               return sqlExecutor.execute(parameters);
          }
          catch (SQLException e) {
               throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_QUERY_EXECUTION_ERROR, new String [] {e.getMessage()});
          }
     }

     /**
      * getCachedResult
      *
      * @param <T>
      * @param sqlExecutor
      * @param binds
      * @param rowKeys
      * @param versions
      * @return
      * @throws SQLException
      * @throws NosqlCacheException
      */
     public <T>List<T> getCachedResult(CacheableExecutor sqlExecutor, List<Object> binds, RowKeyList rowKeys, VersionUpdateCheckKey versions) throws SQLException, NosqlCacheException {
          AnchorStopWatch stopWatch = new AnchorStopWatch(AnchorStopWatch.CheckType.MILLI); stopWatch.start("NosqlResultCache.getCachedResult()");
          gLogger.debug("[getCachedResult] ################## Start #################");
          if(RuntimeAdaptableConfiguration.getInstance().isTestMode()) {
               gLogger.debug("[getCachedResult] TestMode is true");
               // Test mode skips every cache step and leaves mElapsedTime unchanged.
               return getCachedResultDummy(sqlExecutor, binds, rowKeys, versions);
          }

          // Must run before key validation and store selection. Personal-table versions route to
          // HBase, whose keys also require SA_ID and STB_MAC; everything else routes to Redis.
          rowKeys.setRedisKey(!versions.hasPersonalTable);

          CacheValue cachedResult = null;
          List<T> result = null;
          CommonCache cache  = null;
          boolean needToExecuteQuery = true;
          boolean needToUpdateCacheResult = true;

          try {
               try {
                    // An invalid key throws InvalidParameterException, which both catch levels
                    // rethrow, so the caller gets the error instead of a database result.
                    rowKeys.checkRowKeyValidation(); stopWatch.elapsed(1);

                    cache = CacheSelector.getCommonCache(rowKeys.isRedisKey());
                    cachedResult = cache.getValidCachedResult(rowKeys, versions);

                    gLogger.debug("[getCachedResult] SQL ID is {}", rowKeys.getSqlId());
                    gLogger.debug("[getCachedResult] RowKey is {}", rowKeys.getResultKey());

                    // A write-back is wanted only when an entry object came back but is absent
                    // from the store, dirty or corrupted. The update step further down also
                    // requires a non-null entry.
                    needToUpdateCacheResult = null != cachedResult && (!cachedResult.isExistInCache() || cachedResult.isDirty() || cachedResult.isCurrupted());

                    stopWatch.elapsed(2);
               }
               catch(InvalidParameterException ipe) {
                    throw ipe;
               }
               catch(DataCorruptionException dce) {
                    // If either cache error is caught, cachedResult stays null, so the entry is
                    // not usable and the query runs against the database. Corruption asks for a
                    // rewrite; other cache errors turn write-back off.
                    gLogger.warn("[getCachedResult] getCommonCache DataCorruptionException", dce);
                    needToUpdateCacheResult = true;
               }
               catch(NosqlCacheException nce) {
                    gLogger.warn("[getCachedResult] getCommonCache NosqlCacheException", nce);
                    needToUpdateCacheResult = false;
               }


               if(checkCurrentCacheResultUsable(cachedResult)) {
                    gLogger.debug("[getCachedResult] checkCurrentCacheResultUsable");
                    try {
                         stopWatch.elapsed(3);
                         result = TypeConverter.toList(cachedResult.getCachedInfo());

                         // Only the first element is checked against the executor's return type,
                         // so an empty list or a null first element passes. A list whose first
                         // element is some other class is treated as a cast failure.
                         if(result != null && result.size() > 0 && null != result.get(0) && !result.get(0).getClass().equals(sqlExecutor.getReturnType()) ) {
                              throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_CAST_EXCEPTION, new String [] {"To cast result set from byte stream to arraylist failed."});
                         }

                         needToExecuteQuery = false;
                         // Served from cache without touching the database, unless the checkpoint
                         // below forces a query.
                         mLastType = rowKeys.isRedisKey() ? NosqlCacheType.REDIS : NosqlCacheType.HBASE;
                         stopWatch.elapsed(4);
                    }
                    catch(Exception e) {
                         gLogger.warn("[getCachedResult] checkCurrentCacheResultUsable Exception", e);
                         mLastestException = new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_CAST_EXCEPTION, new String [] {"To cast result set from byte stream to arraylist failed."});
                         // Marking the entry corrupted makes isCheckPointForConsistency false for
                         // it, so the comparison below is skipped. The update step then rewrites
                         // it, inline or through the long-running queue.
                         cachedResult.setCurrupted(true);
                         needToUpdateCacheResult = true;
                         needToExecuteQuery = true;
                    }
               }

               // This is check point for consistency business
               if(isCheckPointForConsistency(cachedResult) || needToExecuteQuery) {
                    gLogger.debug("[getCachedResult] isCheckPointForConsistency || needToExecuteQuery");
                    stopWatch.elapsed(5);
                    // At a checkpoint the query runs even when the cached entry was already read,
                    // and the database list replaces it as the returned result.
                    result = this.executeQuery(sqlExecutor, binds);
                    mLastType = NosqlCacheType.USERDB;
                    stopWatch.elapsed(6);
               }

               if(isCheckPointForConsistency(cachedResult) && !isSameResultBetweenCachedResultsAndDBResults(cache, result, cachedResult)) {
                    gLogger.debug("[getCachedResult] !isSameResultBetweenCachedResultsAndDBResults");
                    stopWatch.elapsed(7);
                    // A mismatch marks the entry unavailable instead of rewriting it, and
                    // write-back is turned off for this call.
                    cache.markUnavaliable(cachedResult);
                    mLastType = NosqlCacheType.USERDB;
                    needToUpdateCacheResult = false;
                    stopWatch.elapsed(8);
               }

               if(needToUpdateCacheResult && null != cachedResult) {
                    gLogger.debug("[getCachedResult] needToUpdateCacheResult");
                    if(!cachedResult.isExistInCache()) {
                         gLogger.debug("[getCachedResult] !isExistInCache()");
                         stopWatch.elapsed(9);
                         // An entry that was absent from the store was not usable, so result here
                         // is a fresh database result.
                         updateNewCachedResult(cache, rowKeys, versions, result, cachedResult.isExistInCache());
                         stopWatch.elapsed(10);
                    }
                    else {
                         if(Configuration.getInstance().isLongRunningSqlId(rowKeys.getSqlId())) {
                              gLogger.debug("[getCachedResult] isLongRunningSqlId::{}", rowKeys.getSqlId());
                              // Only one request assigned LongRunningRequest (Async)
                              // Other requests run normal query and return result directly..
                              if(cachedResult.getOnMakingStatus() == LongRunningExcutionStatus.NONE_MAKING.getStatus()) {
                                   gLogger.debug("[getCachedResult] LongRunningExcutionStatus::{}", cachedResult.getOnMakingStatus());
                                   stopWatch.elapsed(11);
                                   LongQueryExcutionManager.getExecutionManager().addLongRunningRequest(sqlExecutor, binds, rowKeys, versions, cachedResult, 0);
                                   stopWatch.elapsed(12);
                              }
                              else if((System.currentTimeMillis() - cachedResult.getOnMakingDate()) > Configuration.getInstance().getLongQueryOmdCheckIntervalTimeSec() * 1000) {
                                   gLogger.debug("[getCachedResult] LongRunningExcutionStatus::", "System.currentTimeMillis() - cachedResult.getOnMakingDate()");
                                   stopWatch.elapsed(13);
                                   LongQueryExcutionManager.getExecutionManager().addLongRunningRequest(sqlExecutor, binds, rowKeys, versions, cachedResult, 0);
                                   stopWatch.elapsed(14);
                              }
                         }
                         else if(cachedResult.isDirty() || cachedResult.isCurrupted()) {
                              gLogger.debug("[getCachedResult] isDirty::{} || isCurrupted::{}", cachedResult.isDirty(), cachedResult.isCurrupted());
                              stopWatch.elapsed(15);
                              // Normal Update
                              updateNewCachedResult(cache, rowKeys, versions, result, cachedResult.isExistInCache());
                              stopWatch.elapsed(16);
                         }
                    }
               }
          }
          catch(InvalidParameterException ipe) {
               throw ipe;
          }
          catch(NosqlCacheException nce) {
               gLogger.warn("[getCachedResult] NosqlCacheException", nce);
               mLastestException = nce;
               // Other cache-side errors are recorded and swallowed. The caller then receives
               // whatever result was reached: the cached list, the database list, or null if the
               // error came before either.
               needToUpdateCacheResult = false;
               // A failed database query is the caller's error; only cache errors are dropped.
               if(nce.getErrorCode() == NosqlCacheException.ECODE_COMMON_QUERY_EXECUTION_ERROR) {
                    throw nce;
               }
          }
          finally {
               // Runs on every path once a cache was obtained, and reads the host name before
               // closing.
               if(cache != null) {
                    mLastHostName = cache.getLastHostName();
                    cache.close();
                    gLogger.debug("[getCachedResult] mLastType::{}    mLastHostName::{}", mLastType, mLastHostName);
               }
          }

          gLogger.debug("[getCachedResult] ################## End #################");

          // return result
          mElapsedTime = stopWatch.stop();
          gLogger.debug("[getCachedResult] elapsedTime::{}", stopWatch.toString());
          return result;
     }


     /**
      * To get result from statement
      *
      * @param conn
      * @param stmt
      * @param rowKeys
      * @param versions
      * @return
      * @throws SQLException
      */
     @Deprecated
     public List<Object[]> getCachedResultFromStatement(Connection conn, PreparedStatement stmt, RowKeyList rowKeys, VersionUpdateCheckKey versions) throws SQLException {
          // Uses only stmt; the connection, row keys and versions are not consulted, so no cache
          // is read or written. The result set is closed even when reading fails, and an error
          // from close is discarded.
          ResultSet rs = null;
          try {
               rs = stmt.executeQuery();
               return getRowFromResultSet(rs);
          }
          finally {
               if (rs != null) {
                    try {
                         rs.close();
                    }
                    catch (SQLException sqle) {
                    }
               }
          }
     }

     /**
      * To extract each row as an array of column strings
      *
      * @param rs
      * @return
      * @throws SQLException
      */
     @Deprecated
     private List<Object[]> getRowFromResultSet(ResultSet rs) throws SQLException {
          // Every column is read with getString, so each array holds Strings or null whatever the
          // column type. For example, a 3-column query returning 2 rows yields two 3-element
          // arrays.
          ResultSetMetaData meta = rs.getMetaData();
          final int columns = meta.getColumnCount();
          final List<Object[]> rtn = new ArrayList<Object[]>();
          while (rs.next()) {
               final Object[] row = new Object[columns];
               for (int cnt = 0; cnt < columns; cnt++) {
                    // JDBC column indexes start at 1
                    row[cnt] = rs.getString(cnt + 1);
               }
               rtn.add(row);
          }
          return rtn;
     }

     /**
      * This method is to update DB and change version
      *
      * @param executor
      * @param binds
      * @param versions
      * @return
      * @throws SQLException
      */
     public int updateWithCacheVersion(VersionUpdateExcutor executor, List<Object> binds, VersionUpdateCheckKey versions) throws SQLException {
          AnchorStopWatch stopWatch = new AnchorStopWatch(AnchorStopWatch.CheckType.MILLI); stopWatch.start("NosqlResultCache.updateWithCacheVersion()");
          int rtn = 0;
          CommonCache cache  = null;

          try {
               stopWatch.elapsed(1);
               // The database write runs first, and its SQLException propagates to the caller;
               // everything after it is cache work.
               rtn = executor.execute(binds);
               stopWatch.elapsed(2);

               // Returns after the write with no version change. The finally block still runs, but
               // there is no cache to close, and mElapsedTime is left unchanged.
               if(RuntimeAdaptableConfiguration.getInstance().isTestMode()) {
                    gLogger.debug("[updateWithCacheVersion] TestMode is true");
                    return rtn;
               }

               try {
                    gLogger.debug("[updateWithCacheVersion] hasPersonalTable::{}", versions.hasPersonalTable);
                    // Only personal tables bump a version here, through a new HBaseCache; for any
                    // other table, the database write is the whole effect.
                    if(versions.hasPersonalTable) {
                         stopWatch.elapsed(3);
                         cache = new HBaseCache();

                         VersionUpdateCheckKey cachedVersion = cache.getCurrentVersion(versions);
                         // updateCurrentVersion receives the version object read from the cache,
                         // not the caller's versions argument.
                         cache.updateCurrentVersion(cachedVersion);

                         stopWatch.elapsed(4);
                         mLastType = NosqlCacheType.HBASE_WR;
                    }
               }
               catch(NosqlCacheException nce) {
                    throw nce;
               }
               catch(Exception e) {
                    // Wraps non-cache exceptions so the outer catch records them the same way.
                    throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String [] {""});
               }
          }
          catch(NosqlCacheException nce) {
               // Cache failures are kept in mLastestException and swallowed, so a completed
               // database write still returns its affected-row count.
               mLastestException = nce;
          }
          finally {
               if(cache != null) {
                    mLastHostName = cache.getLastHostName();
                    cache.close();
                    gLogger.debug("[updateWithCacheVersion] result::{}    mLastType::{}    mLastHostName::{}", rtn, mLastType, mLastHostName);
               }
          }


          mElapsedTime = stopWatch.stop();
          gLogger.debug("[updateWithCacheVersion] elapsedTime::{}", stopWatch.toString());
          return rtn;
     }

     /**
      * This method is to update DB through the given statement
      *
      * @param conn
      * @param pstmt
      * @param versions
      * @return
      * @throws SQLException
      */
     @Deprecated
     public int updateWithCacheVersion(Connection conn, PreparedStatement pstmt, VersionUpdateCheckKey versions) throws SQLException {
          // Runs the statement only; no cache version changes, and conn and versions are not used.
          int rtn = 0;

          try {
               rtn = pstmt.executeUpdate();
          }
          finally {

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

     public float getElapsedTime() {
          return mElapsedTime;
     }
}
