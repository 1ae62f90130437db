/*
 * Reads and writes one cached query result, kept as a Redis hash under the row key list's result
 * key, together with plain Redis counters that hold per-key version numbers and per-bucket
 * statistics. getCurrentVersion fetches the version counters, and createCurrentVersion then
 * creates only the ones that fetch found missing, so the two must be called in that order on the
 * same VersionUpdateCheckKey. updateCacheValue and markUnavaliable also bump statistic counters
 * through updateStatstic on the same Jedis connection. Each public operation times its steps with
 * a stopwatch and logs the trace only when the elapsed time is over the ResponseManager threshold.
 */
package priralio.nosqlcache.redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CountingPoolConnection;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.StatisticsUpdator;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.stat.CacheStatBucketRowPair;
import priralio.nosqlcache.stat.CacheStatBuilder;
import priralio.nosqlcache.stat.CacheStatType;
import priralio.nosqlcache.util.AnchorStopWatch;
import priralio.nosqlcache.util.ResponseManager;
import priralio.nosqlcache.util.TypeConverter;

import org.slf4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * <pre>
 * priralio.nosqlcache.redis 
 *    |_ RedisConnection.java
 * 
 * redis 연결 객체
 * </pre>
 */
public class RedisConnection extends CountingPoolConnection   implements StatisticsUpdator {
	static final Logger gLogger = CLogger.getLogger(RedisConnection.class);
	
	Jedis mJedisConnection = null;
	RedisConnectionPool mParent = null;
	
	/**
	 * Field names inside each result hash; getCacheValue reads them back by position, so the
	 * argument order of its hmget fixes which list index holds which field.
	 */
	static final byte[] CI_COLUMN = TypeConverter.toBytesWithoutException("ci");
	static final byte[] CV_COLUMN = TypeConverter.toBytesWithoutException("cv");
	static final byte[] AV_COLUMN = TypeConverter.toBytesWithoutException("av");
	static final byte[] UC_COLUMN = TypeConverter.toBytesWithoutException("uc");
	static final byte[] OM_COLUMN = TypeConverter.toBytesWithoutException("om");
	static final byte[] OMD_COLUMN = TypeConverter.toBytesWithoutException("omd");
	
	/**
	 * Used without a pool, so mParent stays null and getParentPool returns null for such a
	 * connection.
	 */
	public RedisConnection(Jedis jedisConnection) {
		mJedisConnection = jedisConnection;
	}

	public RedisConnection(Jedis jedisConnection,
			RedisConnectionPool parentPool) {
		super(parentPool);
		mJedisConnection = jedisConnection;
		mParent = parentPool;
	}	
	
	public RedisConnectionPool getParentPool()
	{
		return mParent;
	}
	
	/**
	 * redis hash 에서 cache 된 값을 모두 읽는다.
	 * 
	 * 데이터가 깨어졌으면 currupted 로 표시한다.
	 */
	@Override
	public CacheValue getCacheValue(RowKeyList rowKeys) throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		
		stopWatch.start("RedisConnection.getCacheValue()"); 
		List<byte[]> rsList;
		// Becomes true if any of the six fields is absent, which treats a partly written hash the
		// same as no hash at all.
		boolean anyNull = false;
		
		CacheValue cacheValue = new CacheValue(rowKeys);
		try {
			gLogger.debug("[getCacheValue] {} ", cacheValue);
			String keyStr = cacheValue.getRowKeyList().getResultKey();
			byte[] key = TypeConverter.toBytes(keyStr);
			stopWatch.elapsed(1, keyStr);
			
			// hmget == getall (or getall 전체 컬럼으로 대체 가능하다)
			rsList = mJedisConnection.hmget(key, CI_COLUMN,CV_COLUMN,UC_COLUMN, AV_COLUMN,OM_COLUMN,OMD_COLUMN);
			stopWatch.elapsed(2);
			// A null list or any single null field ends the scan early; only a hash with all six
			// fields counts as a cache hit.
			if ( null != rsList ) {
				for ( byte[] value : rsList ) {
					if ( null == value ) {
						anyNull = true;
						break;
					}
				}
			} else {
				anyNull = true;
			}
			
			if ( anyNull ) {
				gLogger.debug("[getCacheValue] cache is empty");
				cacheValue.setExistInCache(false);
				stopWatch.elapsed(3);
			} else {
				// Indexes follow the hmget order: 0 ci, 1 cv, 2 uc, 3 av, 4 om, 5 omd; changing
				// that call's argument order without changing these indexes would fill the wrong
				// fields.
				cacheValue.setExistInCache(true);
				// ci
				cacheValue.setCachedInfo(rsList.get(0));
				
				// cv
				if ( null != rsList.get(1) ) {
					cacheValue.setCachedVersion(TypeConverter.toVersionUpdateCheckKey(rsList.get(1)));
				} else {
					gLogger.debug("[getCacheValue] cache is currupted");
					cacheValue.setCurrupted(true);
				}
				
				// uc
				cacheValue.setUsageCount(TypeConverter.toRedisLong(rsList.get(2)));
				
				// av
				cacheValue.setAvailiable(TypeConverter.toBoolean(rsList.get(3)));

				// om
				cacheValue.setOnMakingStatus( (int)TypeConverter.toRedisLong(rsList.get(4)));
				
				// omd
				cacheValue.setOnMakingDate( TypeConverter.toRedisLong(rsList.get(5)));
				stopWatch.elapsed(4);
			}
		} catch (DataCorruptionException dce) {
			// A value that cannot be decoded is not an error for the caller: the CacheValue comes
			// back marked corrupted, and the finally block still logs the timing before the
			// return.
			gLogger.warn("[getCacheValue] DataCorruptionException : cache is currupted");
			cacheValue.setCurrupted(true);
			return cacheValue;
		} catch (ClassCastException cce) {
			gLogger.warn("[getCacheValue] ClassCastException : cache is currupted");
			cacheValue.setCurrupted(true);
			return cacheValue;
		} catch ( NosqlCacheException nce ) {
			// Rethrown as is, so the generic clause below does not wrap an already typed cache
			// error a second time.
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(5);
			// Logs only when both conditions hold: the call was slower than the threshold and this
			// query's SQL id is one being watched.
			if ( ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop()) && 
					ResponseManager.getInstance().isCheckingSqlId( rowKeys.getSqlId() ) 
			   )
			{
				gLogger.info(stopWatch.toString());
			}
		}
		
		
		
		return cacheValue;
	}

	@Override
	public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeys) throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		
		stopWatch.start("RedisConnection.getCurrentVersion()");
		List<byte[]> rsList;
		List<VersionTuple> tupleList;
		
		try {
			gLogger.debug("[getCurrentVersion] {} ", checkKeys);
			tupleList = checkKeys.getRedisVersionTuples();
			// An empty tuple list gives null here, which skips the mget, yet the result is still
			// flagged as successfully retrieved.
			byte[][] param = convertByteKeys(tupleList);

			if ( null != param) {
				stopWatch.elapsed(1, checkKeys.toString());
				rsList = mJedisConnection.mget(param);
				stopWatch.elapsed(2);
				
				int index = 0;
				// mget replies in key order, so reply i belongs to tuple i; for keys A and B with
				// B missing, A gets the long decoded from its bytes and B gets UNAUTHROIZED_VALUE.
				for ( byte[] value : rsList ) {
					VersionTuple tuple = tupleList.get(index);
					if ( null != value ) {
						tuple.setVersionNumber(TypeConverter.toRedisLong(value));
					} else {
						tuple.setVersionNumber(VersionTuple.UNAUTHROIZED_VALUE);
					}
					++index;
				}
				stopWatch.elapsed(3);
			}
			
			// The flag records whether the version numbers now in the tuples came from Redis; both
			// failure paths below clear it before throwing.
			checkKeys.setSuccessfullyRetrievedFromRedis(true);
		} catch ( NosqlCacheException nce ) {
			checkKeys.setSuccessfullyRetrievedFromRedis(false);
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			checkKeys.setSuccessfullyRetrievedFromRedis(false);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(4);

			if ( ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())  ) {
				gLogger.info(stopWatch.toString());
			}
		}
		return checkKeys;
	}
	
	@Override
	public void increaseUsageCount( CacheValue newValue) throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		
		stopWatch.start("RedisConnection.increaseUsageCount()");
		
		try {
			gLogger.debug("[increaseUsageCount] before : {} ", newValue);
			String keyStr = newValue.getRowKeyList().getResultKey();
			byte[] key = TypeConverter.toBytes(keyStr);
			stopWatch.elapsed(1, keyStr);
			// HINCRBY is applied on the server, so concurrent callers never lose an increment; the
			// returned total replaces the local count, and a missing field starts from 0, giving
			// 1.
			newValue.setUsageCount(mJedisConnection.hincrBy( key , UC_COLUMN, 1L));
			stopWatch.elapsed(2);
			gLogger.debug("[increaseUsageCount] after : {} ", newValue);
		} catch ( NosqlCacheException nce ) {
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(3);
			if ( ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop()) && 
					ResponseManager.getInstance().isCheckingSqlId( newValue.getRowKeyList().getSqlId() ) 
			   ) {
				gLogger.info(stopWatch.toString());
			}
		}
	}

	@Override
	public int updateCacheValue(CacheValue newValue) throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		stopWatch.start("RedisConnection.updateCacheValue()");
		
		int result;
		try {
			gLogger.debug("[updateCacheValue] {} ", newValue);
			String keyStr = newValue.getRowKeyList().getResultKey();
			byte[] key = TypeConverter.toBytes(keyStr);
			// byte[] keys are compared by identity, which works here only because each column
			// constant is a single shared array.
			Map<byte[], byte[]> param = new HashMap<byte[], byte[]>();
			param.put(CI_COLUMN, newValue.getCachedInfo());
			// Writes all six fields at once, so the next getCacheValue finds a complete hash.
			param.put(CV_COLUMN ,TypeConverter.toBytes(newValue.getCachedVersion()));
			
			param.put(UC_COLUMN,TypeConverter.toRedisBytes(newValue.getUsageCount()));
			param.put(AV_COLUMN,TypeConverter.toBytes(newValue.isAvailiable()));
			
			param.put(OM_COLUMN,TypeConverter.toRedisBytes(newValue.getOnMakingStatus()));
			param.put(OMD_COLUMN,TypeConverter.toRedisBytes(newValue.getOnMakingDate()));

			stopWatch.elapsed(1, keyStr);
			// Returns 1 when Redis replies OK and 0 otherwise; statistics are touched only after a
			// successful write.
			result = "OK".equals(mJedisConnection.hmset(key, param)) ? 1 : 0;
			stopWatch.elapsed(2);
			if ( result == 1 ) {
				// The stat type comes from the caller's earlier read: a value already in the cache
				// counts as REFRESH, a new one as BIRTH, each one skipped when its configuration
				// switch turns it off.
				if ( newValue.isExistInCache() ) {
					if ( !Configuration.getInstance().isLoggingRedisRefreshTurnOff() ){
						gLogger.debug("[updateCacheValue] updateStatstic : CacheStatType.REFRESH");
						updateStatstic(CacheStatType.REFRESH, newValue.getRowKeyList());
						stopWatch.elapsed(3);
					}
				} else {
					if ( !Configuration.getInstance().isLoggingRedisBirthTurnOff() ){
						gLogger.debug("[updateCacheValue] updateStatstic : CacheStatType.BIRTH");
						updateStatstic(CacheStatType.BIRTH, newValue.getRowKeyList());
						stopWatch.elapsed(4);
					}
				}
			}
		} catch ( NosqlCacheException nce ) {
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(5);
		
			if ( ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop()) && 
					ResponseManager.getInstance().isCheckingSqlId( newValue.getRowKeyList().getSqlId() ) 
			   ) {
				gLogger.info(stopWatch.toString());
			}
		}
		return result;
	}
	
	@Override
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions) throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		stopWatch.start("RedisConnection.updateCurrentVersion()");
		
		int result = 1;
		List<VersionTuple> tupleList;
		try {
			gLogger.debug("[updateCurrentVersion] {} ", newVersions);
			tupleList = newVersions.getRedisVersionTuples();
			// All INCR commands are queued and sent together, so n version keys cost one round
			// trip instead of n.
			Pipeline pipeline = mJedisConnection.pipelined();
			
			for ( VersionTuple tuple : tupleList ) {
				String keyStr = tuple.getRedisVersionKey();
				byte[] key = TypeConverter.toBytes(keyStr);
				// INCR on a missing key starts it from 0, so a version that did not exist becomes
				// 1.
				pipeline.incr(key);
				stopWatch.elapsed(1, keyStr);
			}
			pipeline.sync();
			stopWatch.elapsed(2);
		} catch ( NosqlCacheException nce ) {
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(3);
			if ( ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())   ) {
				gLogger.info(stopWatch.toString());
			} 
		}
		// Always 1 when no exception is thrown, since the pipelined replies are not read.
		return result;
	}

	@Override
	protected void closeRealConnection() throws NosqlCacheException {
		// For a Jedis taken from a JedisPool, close gives the connection back to that pool instead
		// of ending the socket.
		mJedisConnection.close();
	}

	@Override
	public void markUnavaliable(CacheValue newValue) throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		stopWatch.start("RedisConnection.markUnavaliable()");
		
		try {
			gLogger.debug("[markUnavaliable] before : {} ", newValue);
			String keyStr = newValue.getRowKeyList().getResultKey();
			byte[] key = TypeConverter.toBytes(keyStr);
			
			// Checked first because hmset on a missing key would create a new hash holding only
			// av, which getCacheValue would then treat as empty.
			if ( ! mJedisConnection.exists(key) ) {
				throw new InvalidParameterException(InvalidParameterException.ECODE_REDIS_INVALID_ROWKEYS, "No Exist Result Key");
			}
			// av 컬럼만 갱신한다.
			Map<byte[], byte[]> param = new HashMap<byte[], byte[]>();
			
			param.put(AV_COLUMN,TypeConverter.toBytes(false));
			stopWatch.elapsed(1, keyStr);
			// Only av is overwritten; the local copy follows Redis only when the reply is OK.
			if ( "OK".equals(mJedisConnection.hmset(key, param))){
				newValue.setAvailiable(false);
			}
			stopWatch.elapsed(2);
			gLogger.debug("[markUnavaliable] after : {} ", newValue);
			
			// The DISABLE statistic is recorded once the hmset has returned, whatever its reply
			// was.
			if ( !Configuration.getInstance().isLoggingRedisDisabledTurnOff() ){
				gLogger.debug("[markUnavaliable] updateStatstic : CacheStatType.DISABLE");
				updateStatstic(CacheStatType.DISABLE, newValue.getRowKeyList());
				stopWatch.elapsed(3);
			}
		} catch ( NosqlCacheException nce ) {
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(4);

			if (ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop()) && 
				ResponseManager.getInstance().isCheckingSqlId( newValue.getRowKeyList().getSqlId() )
			){
				gLogger.info(stopWatch.toString());
			} 
		}
	}
	
	/**
	 * Expects tuples filled by getCurrentVersion, whose missing keys carry UNAUTHROIZED_VALUE.
	 */
	@Override
	public int createCurrentVersion( VersionUpdateCheckKey newVersions) throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		
		stopWatch.start("RedisConnection.createCurrentVersion()");
		int result = 1;
		List<VersionTuple> tupleList;
		List<VersionTuple> filteredTupleList;
		try {
			gLogger.debug("[createCurrentVersion] {} ", newVersions);
			tupleList = newVersions.getRedisVersionTuples();
			filteredTupleList = new ArrayList<VersionTuple>();
			
			// 값이 UNAUTHROIZED_VALUE 인 경우만 처리 한다.
			for ( VersionTuple tuple : tupleList ) {
				// Keys that already exist are left alone, so for tuples A=5 and
				// B=UNAUTHROIZED_VALUE only B is incremented, from nothing to 1.
				if ( VersionTuple.UNAUTHROIZED_VALUE ==  tuple.getVersionNumber() ) {
					filteredTupleList.add(tuple);
				}
			}
			
			Pipeline pipeline = mJedisConnection.pipelined();
			
			for ( VersionTuple tuple : filteredTupleList ) {
				String keyStr = tuple.getRedisVersionKey();
				byte[] key = TypeConverter.toBytes(keyStr);
				pipeline.incr(key);
				stopWatch.elapsed(1, keyStr);
			}
			// With no missing keys the pipeline is synced empty and the method still returns 1.
			pipeline.sync();
			stopWatch.elapsed(2);
		} catch ( NosqlCacheException nce ) {
			throw nce;
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(3);
			if (ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())){
				gLogger.info(stopWatch.toString());
			}
		}
		return result;
	}
	
	private byte[][] convertByteKeys(List<VersionTuple> tupleList) throws NosqlCacheException {
		byte[][] param = null;

		int size = tupleList.size();
		// Returns null for an empty list rather than an empty array; the caller tests for null
		// before calling mget.
		if (  0 < size ) {
			param = new byte[size][];
			int index = 0;
			for ( VersionTuple tuple : tupleList ) {
				byte[] key = TypeConverter.toBytes(tuple.getRedisVersionKey());
				param[index] = key;
				++index;
			}
		}
		
		return param;
	}
	
	@Override
	public void updateStatstic(CacheStatType statType, RowKeyList rowKeys)
			throws NosqlCacheException {
		// time out 용 elapsed 체크
		AnchorStopWatch stopWatch = new AnchorStopWatch();
		stopWatch.start("RedisConnection.updateStatstic()");
		
		// The builder decides which bucket hashes and row fields this event touches; each pair
		// gets one HINCRBY of 1.
		List<CacheStatBucketRowPair> statList = new CacheStatBuilder(rowKeys).getStatisticsBucketAndRows(statType);
		Pipeline pipeline = mJedisConnection.pipelined();
		
		for ( CacheStatBucketRowPair bucketAndRow : statList) {
			gLogger.debug("[updateStatstic] bucketId : {} ", bucketAndRow.getBucketId());
			gLogger.debug("[updateStatstic] rowKey : {} ", bucketAndRow.getRowKey());
			String bucketKeyStr = bucketAndRow.getBucketId();
			String rowKeyStr = bucketAndRow.getRowKey();
			
			byte[] bucketKey = TypeConverter.toBytes(bucketKeyStr);
			byte[] rowKey    = TypeConverter.toBytes(rowKeyStr);
			pipeline.hincrBy(bucketKey, rowKey, 1L );
			
			stopWatch.elapsed(1, bucketKeyStr+"::"+rowKeyStr);
		}
		// Only the sync is wrapped, so errors raised while building the pipeline above reach the
		// caller unchanged.
		try {
			pipeline.sync();
			stopWatch.elapsed(2);
		} catch (Exception e) {
			gLogger.error(e.getMessage(), e);
			throw new NosqlCacheException(e,NosqlCacheException.ECODE_REDIS_ERROR);
		} finally {
			stopWatch.elapsed(3);

			if (ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop()) && 
					ResponseManager.getInstance().isCheckingSqlId( rowKeys.getSqlId() )
			){				
				gLogger.info(stopWatch.toString());
			}
		}
	}

}
