/*
 * Adapts the cache connection contract to a Jedis client, keeping each cache entry as a Redis hash
 * of six fields and each version counter as a plain Redis integer key. Reads fill in the caller's
 * CacheValue or VersionUpdateCheckKey and return that same object. Writes send HMSET, HINCRBY or
 * pipelined INCR commands and then call updateStatstic, which adds to per-bucket counters. Every
 * public Redis method passes its key text to TestCommUtil.checkTestCase before talking to Redis.
 * Errors are rethrown as NosqlCacheException, with other failures wrapped under ECODE_REDIS_ERROR.
 */
package priralio.test.nosqlcache.redis.stub;

import ch.qos.logback.classic.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import priralio.nosqlcache.util.TypeConverter;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class TestRedisConnection extends CountingPoolConnection implements StatisticsUpdator{
    static final Logger gLogger = CLogger.getLogger(TestRedisConnection.class);
    
    /**
     * Every bucket/row pair that updateStatstic counts is appended here as a one-entry map. The
     * list is static, so all instances share it, and nothing in this class clears it.
     */
    public static List<Map<String, String>> sBucketList = new ArrayList<Map<String,String>>();
    
    Jedis mJedisConnection = null;
    /**
     * Stays null when the one-argument constructor is used, so getParentPool then returns null.
     */
    TestRedisConnectionPool mParent = null;

    /**
     * Field names inside each result hash. getCacheValue reads them in the order ci, cv, uc, av,
     * om, omd, so uc is at index 2 and av at index 3, unlike the order declared here.
     */
    static final byte[] CI_COLUMN = TypeConverter.toBytesWithoutException("ci");
    static final byte[] CV_COLUMN = TypeConverter.toBytesWithoutException("cv");
    static final byte[] AV_COLUMN = TypeConverter.toBytesWithoutException("av");
    static final byte[] UC_COLUMN = TypeConverter.toBytesWithoutException("uc");
    static final byte[] OM_COLUMN = TypeConverter.toBytesWithoutException("om");
    static final byte[] OMD_COLUMN = TypeConverter.toBytesWithoutException("omd");

    public TestRedisConnection(Jedis jedisConnection) {
        this.mJedisConnection = jedisConnection;
    }
    
    public TestRedisConnection(Jedis jedisConnection, TestRedisConnectionPool parent) {
        super(parent);
        this.mJedisConnection = jedisConnection;
        mParent = parent;
    }

    public TestRedisConnectionPool getParentPool(){
        return mParent;
    }
    
    @Override
    public CacheValue getCacheValue(RowKeyList rowKey) throws NosqlCacheException {
        CacheValue aResult = new CacheValue(rowKey);
        try {
            gLogger.debug("[getCacheValue] {} ",aResult);
            byte[] aResultKey = TypeConverter.toBytes(aResult.getRowKeyList().
                getResultKey());
            TestCommUtil.checkTestCase(aResult.getRowKeyList().getResultKey());
            // HMGET returns one slot per requested field, in request order, with null for each
            // absent field. A missing hash therefore comes back as six nulls.
            List<byte[]> aRedisResult = mJedisConnection.hmget(aResultKey, CI_COLUMN, CV_COLUMN,
                UC_COLUMN, AV_COLUMN, OM_COLUMN, OMD_COLUMN);
            boolean aIsEmpty = false;
            // any missing column counts as an empty cache entry
            if (null == aRedisResult) {
                aIsEmpty = true;
            } else {
                for (byte[] aValue : aRedisResult) {
                    if (null == aValue) {
                        aIsEmpty = true;
                        break;
                    }
                }
            }
            if (aIsEmpty) {
                gLogger.debug("[getCacheValue] cache is empty");
                aResult.setExistInCache(false);
            } else {
                aResult.setExistInCache(true);
                aResult.setCachedInfo(aRedisResult.get(0));
                if (null != aRedisResult.get(1)) {
                    aResult.setCachedVersion(TypeConverter.toVersionUpdateCheckKey(aRedisResult.get(1)));
                } else {
                    gLogger.debug("[getCacheValue] cache is currupted");
                    aResult.setCurrupted(true);
                }
                // Index positions follow the HMGET argument order above, not the order of the
                // constants' declarations.
                aResult.setUsageCount(TypeConverter.toRedisLong(aRedisResult.get(2)));
                aResult.setAvailiable(TypeConverter.toBoolean(aRedisResult.get(3)));
                aResult.setOnMakingStatus((int)TypeConverter.toRedisLong(aRedisResult.get(4)));
                aResult.setOnMakingDate(TypeConverter.toRedisLong(aRedisResult.get(5)));
            }
        } catch (DataCorruptionException dce) {
            aResult.setCurrupted(true);
        } catch (ClassCastException cce) {
            aResult.setCurrupted(true);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
        return aResult;
    }

    @Override
    public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeys)
        throws NosqlCacheException {
        try {
            gLogger.debug("[getCurrentVersion] {} ", checkKeys);
            List<VersionTuple> aList = checkKeys.getRedisVersionTuples();
            byte[][] aKeys = convertByteKeys(aList);
            // An empty tuple list gives null keys, so no MGET is sent, yet the retrieval is still
            // marked successful.
            if (null != aKeys) {
                List<byte[]> aResult = mJedisConnection.mget(aKeys);
                Iterator aIter = aResult.iterator();
                int aIdx = 0;
                while (aIter.hasNext()) {
                    byte[] aValue = (byte[])aIter.next();
                    // MGET replies in key order, so the running index pairs each reply with the
                    // tuple whose key was sent at that position.
                    VersionTuple aTuple = aList.get(aIdx);
                    if (null != aValue){
                        aTuple.setVersionNumber(TypeConverter.toRedisLong(aValue));
                    } else {
                        aTuple.setVersionNumber(VersionTuple.UNAUTHROIZED_VALUE);
                    }
                    aIdx++;
                }
            }
            checkKeys.setSuccessfullyRetrievedFromRedis(true);
        } catch (NosqlCacheException nce) {
            // The flag is set to false before rethrowing so callers reading checkKeys after a
            // failure do not see a stale success.
            checkKeys.setSuccessfullyRetrievedFromRedis(false);
            throw nce;
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            checkKeys.setSuccessfullyRetrievedFromRedis(false);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
        return checkKeys;
    }

    @Override
    public void increaseUsageCount(CacheValue newValue) throws NosqlCacheException {
        try {
            gLogger.debug("[increaseUsageCount] before : {} ",newValue);
            byte[] aResultKey = TypeConverter.toBytes(newValue.getRowKeyList().
                getResultKey());
            TestCommUtil.checkTestCase(newValue.getRowKeyList().getResultKey());
            // HINCRBY creates the hash and the uc field at zero if they are absent, then returns
            // the incremented value, which is copied into newValue.
            long aUsageCount = mJedisConnection.hincrBy(aResultKey, UC_COLUMN, 1);
            newValue.setUsageCount(aUsageCount);
            gLogger.debug("[increaseUsageCount] after : {} ",newValue);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
        
    }

    @Override
    public int updateCacheValue(CacheValue newValue) throws NosqlCacheException {
        int aResult = 0;
        try {
            gLogger.debug("[updateCacheValue] {} ", newValue);
            byte[] aResultKey = TypeConverter.toBytes(newValue.getRowKeyList().
                getResultKey());
            TestCommUtil.checkTestCase(newValue.getRowKeyList().getResultKey());
            // Each key is one of the shared constant arrays, so the byte[] keys' identity hashing
            // still gives six distinct map entries.
            Map<byte[], byte[]> aParam = new HashMap<byte[],byte[]>();
            aParam.put(CI_COLUMN, newValue.getCachedInfo());
            aParam.put(CV_COLUMN, TypeConverter.toBytes(newValue.getCachedVersion()));
            aParam.put(UC_COLUMN, TypeConverter.toRedisBytes(newValue.getUsageCount()));
            aParam.put(AV_COLUMN, TypeConverter.toBytes(newValue.isAvailiable()));
            aParam.put(OM_COLUMN, TypeConverter.toRedisBytes(newValue.getOnMakingStatus()));
            aParam.put(OMD_COLUMN, TypeConverter.toRedisBytes(newValue.getOnMakingDate()));
            String aRedisResult = mJedisConnection.hmset(aResultKey, aParam);
            if ("OK".equals(aRedisResult)) {
                aResult  = 1;
            }
            if (aResult == 1) {
                // An entry that was already cached counts as a refresh and a new one counts as a
                // birth. Either statistic can be turned off in Configuration.
                if (newValue.isExistInCache()) {
                    if (!Configuration.getInstance().isLoggingRedisRefreshTurnOff()) {
                        gLogger.debug("[updateCacheValue] updateStatstic : CacheStatType.REFRESH");
                        updateStatstic(CacheStatType.REFRESH,newValue.getRowKeyList());
                    }
                } else {
                    if (!Configuration.getInstance().isLoggingRedisBirthTurnOff()) {
                        gLogger.debug("[updateCacheValue] updateStatstic : CacheStatType.BIRTH");
                        updateStatstic(CacheStatType.BIRTH, newValue.getRowKeyList());
                    }
                }
            }
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
        return aResult;
    }
    
    @Override
    public int updateCurrentVersion(VersionUpdateCheckKey newVersions) throws NosqlCacheException {
        int aResult = 1;
        try {
            gLogger.debug("[updateCurrentVersion] {} ",newVersions);
            List<VersionTuple> aList = newVersions.getRedisVersionTuples();
            // The joined key text, such as "k1|k2|", is only built so it can be passed to
            // checkTestCase.
            StringBuilder aLogBuilder = new StringBuilder();
            for (VersionTuple aTuple : aList) {
                aLogBuilder.append(aTuple.getRedisVersionKey());
                aLogBuilder.append("|");
            }
            TestCommUtil.checkTestCase(aLogBuilder.toString());
            Pipeline aPipeLine = mJedisConnection.pipelined();
            for (VersionTuple aTuple : aList) {
                byte[] aVersionKey = TypeConverter.toBytes(aTuple.getRedisVersionKey());
                aPipeLine.incr(aVersionKey);
            }
            // sync sends the queued commands and waits for the replies. Without it the increments
            // might not reach Redis before the method returns.
            aPipeLine.sync();
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
        return aResult;
    }

    @Override
    protected void closeRealConnection() throws NosqlCacheException {
        mJedisConnection.close();
    }

    @Override
    public void markUnavaliable(CacheValue newValue) throws NosqlCacheException {
        try {
            gLogger.debug("[markUnavaliable] before : {} ", newValue);
            byte[] aResultKey = TypeConverter.toBytes(newValue.getRowKeyList().
                getResultKey());
            TestCommUtil.checkTestCase(newValue.getRowKeyList().getResultKey());
            // Refuses to mark a key that has no hash. Without this check, HMSET would create a new
            // hash holding only the av field.
            boolean aIsExist = mJedisConnection.exists(aResultKey);
            if (!aIsExist) {
                throw new InvalidParameterException(InvalidParameterException.ECODE_REDIS_INVALID_ROWKEYS,
                    new String[]{"No Exist Result Key"});
            }

            Map<byte[], byte[]> aParam = new HashMap<byte[],byte[]>();
            aParam.put(AV_COLUMN, TypeConverter.toBytes(false));
            String aRedisResult = mJedisConnection.hmset(aResultKey, aParam);
            if ("OK".equals(aRedisResult)) {
                newValue.setAvailiable(false);
            }
            gLogger.debug("[markUnavaliable] after : {} ", newValue);
            if (!Configuration.getInstance().isLoggingRedisDisabledTurnOff()) {
                gLogger.debug("[markUnavaliable] updateStatstic : CacheStatType.DISABLE");
                updateStatstic(CacheStatType.DISABLE,newValue.getRowKeyList());
            }
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
    }

    @Override
    public int createCurrentVersion(VersionUpdateCheckKey newVersions)
        throws NosqlCacheException {
        int aResult = 1;
        try {
            gLogger.debug("[createCurrentVersion] {} ",newVersions);
            List<VersionTuple> aList = newVersions.getRedisVersionTuples();
            List<VersionTuple> aFilteredList = new ArrayList<VersionTuple>();
            for (VersionTuple aTuple : aList) {
                if (VersionTuple.UNAUTHROIZED_VALUE == aTuple.getVersionNumber()) {
                    aFilteredList.add(aTuple);
                }
            }
            StringBuilder aLogBuilder = new StringBuilder();
            for (VersionTuple aTuple : aFilteredList) {
                aLogBuilder.append(aTuple.getRedisVersionKey());
                aLogBuilder.append("|");
            }
            TestCommUtil.checkTestCase(aLogBuilder.toString());
            Pipeline aPipeLine = mJedisConnection.pipelined();
            for (VersionTuple aTuple : aFilteredList) {
                byte[] aVersionKey = TypeConverter.toBytes(aTuple.getRedisVersionKey());
                aPipeLine.incr(aVersionKey);
            }
            aPipeLine.sync();
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
        return aResult;
    }

    private byte[][] convertByteKeys(List<VersionTuple> list) throws NosqlCacheException {
        // Returns null rather than an empty array for an empty list, and getCurrentVersion relies
        // on this to skip MGET.
        byte[][] aResult = null;
        int aResultSize = list.size();
        if (0 < aResultSize) {
            aResult = new byte[aResultSize][];
            
            int aIdx = 0;
            for (VersionTuple aTuple : list) {
                byte[] aResultKey = TypeConverter.toBytes(aTuple.getRedisVersionKey());
                aResult[aIdx] = aResultKey;
                aIdx++;
            }
        } 
        return aResult;
    }

    @Override
    public void updateStatstic(CacheStatType inStatType,RowKeyList keys)
        throws NosqlCacheException {
        List<CacheStatBucketRowPair> aResultList = new CacheStatBuilder(keys).
            getStatisticsBucketAndRows(inStatType);
        Pipeline aPipeLine = mJedisConnection.pipelined();
        for (CacheStatBucketRowPair aPair : aResultList) {
            gLogger.debug("[updateStatstic] bucketId : {} ",aPair.getBucketId());
            gLogger.debug("[updateStatstic] rowKey : {} ",aPair.getRowKey());
            byte[] aBucketKey = TypeConverter.toBytes(aPair.getBucketId());
            byte[] aRowKey = TypeConverter.toBytes(aPair.getRowKey());
            aPipeLine.hincrBy(aBucketKey, aRowKey, 1);
            Map<String, String> aParamMap = new HashMap<String,String>();
            aParamMap.put(aPair.getBucketId(), aPair.getRowKey()); 
            sBucketList.add(aParamMap);
        }
        try {
            aPipeLine.sync();
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_ERROR, new String[0]);
        }
        
    }

}
