/*
 * Serves cache rows and version records from HBase, with Redis supplying current versions when a
 * Redis connection exists. Each HBase-backed method refuses with ECODE_COMMON_NOSQL_BLOCK while
 * HBase blocking is on, opens a new HBaseHAConnection for that one call, delegates a single
 * operation and closes the connection in finally. NosqlCacheException passes through unchanged,
 * and any other exception is wrapped with ECODE_COMMON_ERROR. The Redis connection is created once
 * in the constructor, shared by every call on this instance and released by close().
 * getValidCachedResult chains the pieces: row read, HBase version lookup, Redis overlay, then
 * usage count and dirty flag for hits.
 */
package priralio.nosqlcache.hbase;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CommonCache;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.redis.RedisHAConnection;

import org.slf4j.Logger;

public class HBaseCache extends CommonCache {
    static final Logger gLogger = CLogger.getLogger(HBaseCache.class);

    RedisHAConnection mRedisCon = null;

    /**
     * The Redis blocking flag decides the connection only here: if blocking is on at construction,
     * mRedisCon stays null for this instance's lifetime, whatever the flag becomes later.
     */
    public HBaseCache() throws NosqlCacheException {
        if(!RuntimeAdaptableConfiguration.getInstance().isRedisBlocking()){
            mRedisCon = new RedisHAConnection();
        }
    }

    /**
     * Fills currentVersion from Redis, unless Redis blocking is on, then compares it with the
     * cached version. The Redis connection stays open for this instance's later calls.
     */
    public int compareRedisVersion(CacheValue cachedResult, VersionUpdateCheckKey currentVersion)
            throws NosqlCacheException {
        if(!RuntimeAdaptableConfiguration.getInstance().isRedisBlocking()){
            mRedisCon.getCurrentVersion(currentVersion);
        }
        // The flag is set in both branches, so with Redis blocking on the comparison runs on
        // whatever versions currentVersion already carries.
        currentVersion.setSuccessfullyRetrievedFromRedis(true);
        return cachedResult.getCachedVersion().compareRedisVersions(currentVersion) ;
    }

    /**
     * Returns the cached row even on a miss, but neither the usage count nor the dirty flag is
     * touched in that case.
     */
    public CacheValue getValidCachedResult(RowKeyList rowKeys, VersionUpdateCheckKey versions)
            throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        // Checked before any connection is opened, so a shard already marked failed costs no HBase
        // round trip, and the error text carries the shard key.
        if (HBaseRegionBlocker.getBlocker().hasBlockedShard(rowKeys.getShardKey())) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[]{"Failed Shard Key is " + rowKeys.getShardKey()});
        }
        HBaseHAConnection hbaseCon = null;
        CacheValue cachedResult = null;
        VersionUpdateCheckKey currentVersion = null;
        try {
            hbaseCon = new HBaseHAConnection();
            cachedResult = hbaseCon.getCacheValue(rowKeys);
            // Versions come from HBase first. The Redis call below receives this same object and
            // its return value is not kept, so checkDirty works on currentVersion as that call
            // left it.
            currentVersion = hbaseCon.getCurrentVersion(versions);
            // no Redis connection when Redis blocking was on at construction
            if (mRedisCon != null) {
                mRedisCon.getCurrentVersion(currentVersion);
            }
            if (cachedResult.isExistInCache()) {
                hbaseCon.increaseUsageCount(cachedResult);
                // Usage is counted before the dirty check, so a hit is counted even when it turns
                // out dirty.
                cachedResult.setDirty(checkDirty(cachedResult, currentVersion));
            }
        } catch (NosqlCacheException nce) {
            // Rethrown as is, so the error code set by the connection layer reaches the caller
            // instead of the generic code below.
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            // hbaseCon is null only when the HBaseHAConnection constructor itself failed;
            // otherwise the connection is closed on both success and failure.
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
        return cachedResult;
    }

    /**
     * A second call finds mRedisCon null and does nothing. Afterwards the null checks in
     * getValidCachedResult and getCurrentVersion skip Redis, and getLastHostName returns null.
     */
    public void close() {
        if(mRedisCon != null) {
            mRedisCon.close();
        }
        mRedisCon = null;
    }

    /**
     * Returns the count reported by the HBase connection; the initial 0 is never returned, since
     * every failure throws.
     */
    public int updateCacheValue(CacheValue newValue) throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        int rtnValue = 0;
        HBaseHAConnection hbaseCon = null;
        try {
            hbaseCon = new HBaseHAConnection();
            rtnValue = hbaseCon.updateCacheValue(newValue);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
        return rtnValue;
    }

    /**
     * Writes through HBase only; this method does not touch the Redis connection.
     */
    public int updateCurrentVersion(VersionUpdateCheckKey newVersions) throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        int rtnValue = 0;
        HBaseHAConnection hbaseCon = null;
        try {
            hbaseCon = new HBaseHAConnection();
            rtnValue = hbaseCon.updateCurrentVersion(newVersions);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
        return rtnValue;
    }

    /**
     * Plain row read, without the shard check, usage count or version comparison that
     * getValidCachedResult adds.
     */
    public CacheValue getCacheValue(RowKeyList rowKeys) throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        CacheValue rtnValue = null;
        HBaseHAConnection hbaseCon = null;
        try {
            hbaseCon = new HBaseHAConnection();
            rtnValue = hbaseCon.getCacheValue(rowKeys);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
        return rtnValue;
    }

    public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeys) throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        VersionUpdateCheckKey rtnValue = null;
        HBaseHAConnection hbaseCon = null;
        try {
            hbaseCon = new HBaseHAConnection();
            rtnValue = hbaseCon.getCurrentVersion(checkKeys);
            // Redis is queried only when the request carries Redis version tuples and a Redis
            // connection exists. Otherwise the HBase result is returned as is.
            if(checkKeys.getRedisVersionTuples().size() > 0 && mRedisCon != null){
                // Unlike getValidCachedResult, the Redis call's return value replaces the HBase
                // result here.
                rtnValue = mRedisCon.getCurrentVersion(rtnValue);
            }
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
        return rtnValue;
    }

    /**
     * Raises the usage count outside a read, using its own short-lived connection.
     */
    public void increaseUsageCount(CacheValue newValue) throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        HBaseHAConnection hbaseCon = null;
        try {
            hbaseCon = new HBaseHAConnection();
            hbaseCon.increaseUsageCount(newValue);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
    }

    /**
     * Delegates marking the row to the HBase connection; no Redis call is involved.
     */
    public void markUnavaliable(CacheValue newValue) throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        HBaseHAConnection hbaseCon = null;
        try {
            hbaseCon = new HBaseHAConnection();
            hbaseCon.markUnavaliable(newValue);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
    }

    /**
     * Same guarded per-call pattern as updateCurrentVersion, delegating to the connection's create
     * operation.
     */
    @Override
    public int createCurrentVersion(VersionUpdateCheckKey newVersions) throws NosqlCacheException {
        if (RuntimeAdaptableConfiguration.getInstance().isHbaseBlocking()) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        }
        int rtnValue = 0;
        HBaseHAConnection hbaseCon = null;
        try {
            hbaseCon = new HBaseHAConnection();
            rtnValue = hbaseCon.createCurrentVersion(newVersions);
        } catch (NosqlCacheException nce) {
            throw nce;
        } catch (Exception e) {
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR,
                    new String[]{"Unexpected Error. Check Nosql common module."});
        } finally {
            if (hbaseCon != null) {
                hbaseCon.close();
            }
        }
        return rtnValue;
    }

    /**
     * Reports the Redis host last used by this instance; null when Redis blocking was on at
     * construction, or after close().
     */
    @Override
    public String getLastHostName() {
        String lastHostName = null;
        if (null != mRedisCon) {
            lastHostName = mRedisCon.getLastHostName();
        }
        return lastHostName;
    }
}
