/*
 * Integration tests for personal tables: NosqlResultCache against a LocalHBase cluster started
 * once for the class, and a Redis server the class waits for. Most tests build their own
 * NosqlResultCache and CountingDao and read through read(). They tell a cache hit from a database
 * read by getLastExecutionCacheType and by the DAO call count. Helpers and tests open their own
 * HBaseCache, HTable or pooled connection and close them after use. Test mode, Redis blocking and
 * the connection class are global switches, and each is undone in a finally block so later tests
 * run against the normal setup.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static priralio.nosqlcache.TestSupport.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.example.CacheExample;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseCache;
import priralio.nosqlcache.hbase.HBaseConnection;
import priralio.nosqlcache.hbase.HBaseConnectionPool;
import priralio.nosqlcache.hbase.HBaseRegionBlocker;
import priralio.nosqlcache.hbase.backuprepo.DatabaseBackupRepository;
import priralio.nosqlcache.stat.CacheStatBucketRowPair;
import priralio.nosqlcache.stat.CacheStatType;
import priralio.test.nosqlcache.hbase.stub.TestHBaseConnection;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Personal tables through NosqlResultCache against the local HBase, Redis and PostgreSQL. Each
 * test has a shard of its own (the last two digits of its SA_ID).
 */
public class HBaseResultCacheTest {
    /**
     * A personal table, so reads keyed on it are reported with the HBASE types rather than the
     * REDIS ones.
     */
    static final String TABLE = "PT_VO_WATCH_HISTORY";
    /**
     * Column family of the cache table; it matches the cf1 family that LocalHBase creates.
     */
    static final byte[] CF = Bytes.toBytes("cf1");

    /**
     * Runs once before the first test. LocalHBase.start returns at once if a cluster is already up
     * in this JVM, so test classes share one cluster.
     */
    @BeforeClass
    public static void servers() throws Exception {
        LocalHBase.start();
        waitForRedis();
    }

    /**
     * The saId of the row keys is the only bind value, and the version key is built on TABLE for
     * the same saId. The cached entry is therefore checked against that saId's version.
     */
    static List<CacheExample.Row> read(NosqlResultCache cache, CountingDao dao, RowKeyList keys) throws Exception {
        return cache.getCachedResult(dao, binds(keys.getSaId()), keys, new VersionUpdateCheckKey(TABLE, keys.getSaId()));
    }

    /**
     * Opens a fresh HBaseCache for one lookup and takes the first HBase tuple, the only one since
     * the key names one table. The tests expect -1 before any version was written and 0 after the
     * first write.
     */
    static long version(String saId) throws Exception {
        HBaseCache hbase = new HBaseCache();
        try {
            return hbase.getCurrentVersion(new VersionUpdateCheckKey(TABLE, saId)).getHbaseVersionTuples().get(0).getVersionNumber();
        } finally {
            hbase.close();
        }
    }

    /**
     * Callers must close the returned table. The name comes from Configuration, so it is the table
     * LocalHBase created.
     */
    static HTable table() throws Exception {
        return HBaseConnectionPool.getConnectionFactory().getTable(Configuration.getInstance().getHbaseCacheTableName());
    }

    /**
     * Returns the count of the first pair with the matching bucket id. A missing bucket fails the
     * test instead of returning 0, so an absent bucket and a zero count stay distinct.
     */
    static long count(List<CacheStatBucketRowPair> stats, String bucket) {
        for (CacheStatBucketRowPair pair : stats) {
            if (pair.getBucketId().equals(bucket)) {
                return pair.getCount();
            }
        }
        throw new AssertionError("no bucket " + bucket);
    }

    /** J2 */
    @Test
    public void personalReadIsStoredAndServedFromHBase() throws Exception {
        String saId = "S" + RUN + "01";
        setRows(saId, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = personalKeys(sqlId("HbaseSvc"), saId);

        // The first read misses: the DAO runs, its rows are returned and stored in HBase, and the
        // type is HBASE_DB.
        assertEquals(Arrays.asList("a"), vals(read(cache, dao, keys)));
        assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
        // The database now holds b, yet the second read still returns a with type HBASE. The DAO
        // count of 1 confirms that HBase answered.
        setRows(saId, "b");
        assertEquals(Arrays.asList("a"), vals(read(cache, dao, keys)));
        assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
        assertEquals(1, dao.calls.get());

        // Each required personal key is nulled in turn on a fresh key list. The read must throw
        // InvalidParameterException with code 1003 and a message naming the missing field.
        for (String missing : new String[] {"SA_ID", "STB_MAC"}) {
            RowKeyList bad = personalKeys(sqlId("HbaseSvc"), saId);
            if (missing.equals("SA_ID")) {
                bad.setSaId(null);
            } else {
                bad.setStbMac(null);
            }
            try {
                cache.getCachedResult(dao, binds(saId), bad, new VersionUpdateCheckKey(TABLE, saId));
                fail("a personal read without " + missing + " is refused");
            } catch (InvalidParameterException e) {
                assertEquals(1003, e.getErrorCode());
                assertTrue(e.getMessage().contains(missing + " is null."));
            }
        }
    }

    /** J3 */
    @Test
    public void updateBumpsTheHBaseVersion() throws Exception {
        String saId = "S" + RUN + "02";
        setRows(saId, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = personalKeys(sqlId("HbaseSvc"), saId);
        read(cache, dao, keys);
        CacheExample.UpdateDao insert = new CacheExample.UpdateDao(db(), "INSERT INTO nosql_test_rows VALUES (?, ?)");

        // Test mode is on only around the first update and is switched off in finally, so a
        // failing assertion cannot leave later tests in test mode.
        RuntimeAdaptableConfiguration.getInstance().setTestMode(true);
        try {
            assertEquals(1, cache.updateWithCacheVersion(insert, binds(saId, "b"), new VersionUpdateCheckKey(TABLE, saId)));
        } finally {
            RuntimeAdaptableConfiguration.getInstance().setTestMode(false);
        }
        assertEquals("test mode writes no version", -1L, version(saId));
        // Even in test mode the type reads HBASE_DB, while the normal update below reports
        // HBASE_WR.
        assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());

        assertEquals(1, cache.updateWithCacheVersion(insert, binds(saId, "c"), new VersionUpdateCheckKey(TABLE, saId)));
        assertEquals(NosqlCacheType.HBASE_WR, cache.getLastExecutionCacheType());
        // The first real version write stores 0. The entry cached before that write no longer
        // matches, so the next read goes to the database for a, b and c (HBASE_DB). The read after
        // it is a plain HBase hit.
        assertEquals(0L, version(saId));
        assertEquals(Arrays.asList("a", "b", "c"), vals(read(cache, dao, keys)));
        assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
        read(cache, dao, keys);
        assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
    }

    /** J4 */
    @Test
    public void failedVersionWriteIsKeptInTheBackupRepository() throws Exception {
        String saId = "S" + RUN + "99";
        setRows(saId, "a");
        VersionUpdateCheckKey versions = new VersionUpdateCheckKey(TABLE, saId);
        DatabaseBackupRepository backup = new DatabaseBackupRepository();
        // compareCurrentVersion gives 0 while the backup repository holds nothing for this key,
        // and 1 once a failed version write has been saved there.
        assertEquals(0, backup.compareCurrentVersion(versions));
        NosqlResultCache cache = new NosqlResultCache();

        // Both switches are reset in finally, so the pool goes back to its normal connection class
        // even if the update throws.
        HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
        TestHBaseConnection.isBlocking = true;
        try {
            // The database update still returns 1 although the version write failed. The failure
            // is kept as the last exception, code 3006, rather than thrown.
            assertEquals(1, cache.updateWithCacheVersion(new CacheExample.UpdateDao(db(), "UPDATE nosql_test_rows SET val = 'b' WHERE grp = ?"),
                    binds(saId), versions));
        } finally {
            TestHBaseConnection.isBlocking = false;
            HBaseConnectionPool.setConnectionImplementationClass(null);
        }
        assertEquals(3006, cache.getLastException().getErrorCode());
        // The failed write also blocks shard 99 and leaves the version in the backup repository,
        // which deleteCurrentVersion then removes.
        assertTrue(HBaseRegionBlocker.getBlocker().hasBlockedShard("99"));
        assertEquals(1, backup.compareCurrentVersion(versions));
        backup.deleteCurrentVersion(versions);
        assertEquals(0, backup.compareCurrentVersion(versions));

        // A key for the common table is stored without error. A key with a 400-character suffix is
        // refused with code 1000.
        backup.updateCurrentVersion(new VersionUpdateCheckKey("PT_VO_CATEGORY", saId));
        try {
            backup.updateCurrentVersion(new VersionUpdateCheckKey(TABLE, saId, StringUtils.repeat("x", 400)));
            fail("a key longer than FAILED_WRITE is reported as not stored");
        } catch (NosqlCacheException e) {
            assertEquals(1000, e.getErrorCode());
        }
    }

    /** J2: reads go on through HBase with Redis blocked, and an HBaseCache keeps its Redis connection after a version compare. */
    @Test
    public void personalReadWithRedisBlockedAndAfterAVersionCompare() throws Exception {
        String saId = "S" + RUN + "07";
        setRows(saId, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = personalKeys(sqlId("HbaseSvc"), saId);
        read(cache, dao, keys);
        // The version key covers two tables, the personal TABLE and the common PT_VO_CATEGORY, so
        // getCurrentVersion returns both an HBase tuple and a Redis tuple.
        VersionUpdateCheckKey both = new VersionUpdateCheckKey(TABLE, saId);
        both.addVersionTuple("PT_VO_CATEGORY", saId);

        // While Redis is blocked, the personal read is still an HBase hit, and the Redis tuple
        // comes back as -1 instead of an error. Blocking is lifted in finally.
        RuntimeAdaptableConfiguration.getInstance().setRedisBlocking(true);
        try {
            read(cache, dao, keys);
            assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
            HBaseCache hbase = new HBaseCache();
            assertEquals(-1L, hbase.getCurrentVersion(both).getRedisVersionTuples().get(0).getVersionNumber());
            hbase.close();
        } finally {
            RuntimeAdaptableConfiguration.getInstance().setRedisBlocking(false);
        }
        waitForRedis();

        HBaseCache hbase = new HBaseCache();
        try {
            CacheValue entry = hbase.getCacheValue(keys);
            // A result of 0 means the stored entry matches the current version of TABLE for this
            // saId. The calls that follow run on the same HBaseCache instance.
            assertEquals(0, hbase.compareRedisVersion(entry, new VersionUpdateCheckKey(TABLE, saId)));
            assertTrue(hbase.getValidCachedResult(keys, new VersionUpdateCheckKey(TABLE, saId)).isExistInCache());
            assertNotNull(hbase.getLastHostName());
        } finally {
            hbase.close();
        }
    }

    /** A change of an HBase client setting drops the pool once; later notifications keep the rebuilt one. */
    @Test
    public void clientSettingChangeRebuildsThePoolOnce() throws Exception {
        RuntimeAdaptableConfiguration config = RuntimeAdaptableConfiguration.getInstance();
        long pause = config.getHbaseClientPauseMilli();
        HBaseConnectionPool first = HBaseConnectionPool.getConnectionFactory();
        // Two client-setting changes in a row. getConnectionFactory afterwards returns a different
        // pool from the one taken before.
        config.setHbaseClientPauseMilli(pause + 1);
        config.setHbaseClientPauseMilli(pause + 2);
        HBaseConnectionPool rebuilt = HBaseConnectionPool.getConnectionFactory();
        assertFalse(first == rebuilt);
        // Raising and restoring the long-query retry count, which is not an HBase client setting,
        // must leave the rebuilt pool in place.
        config.setLongQueryExecutorRetryCount(config.getLongQueryExecutorRetryCount() + 1);
        config.setLongQueryExecutorRetryCount(config.getLongQueryExecutorRetryCount() - 1);
        assertTrue(rebuilt == HBaseConnectionPool.getConnectionFactory());
        // Putting the pause back is another client-setting change. The version read of an unused
        // saId then expects -1 from whichever pool answers.
        config.setHbaseClientPauseMilli(pause);
        assertEquals("the rebuilt pool answers", -1L, version("S" + RUN + "08"));
    }

    /** J7 (HBase): STATJ rows of the cache table. */
    @Test
    public void statisticsRowsCountBirthRefreshAndDisable() throws Exception {
        String saId = "S" + RUN + "03";
        setRows(saId, "a");
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = personalKeys(sqlId("HStat" + RUN), saId);
        // A miss, a versioned update, a refresh read and markUnavaliable on the stored entry
        // should each count once in the BIRTH, REFRESH and DISABLE statistics read below.
        read(cache, new CountingDao(), keys);
        cache.updateWithCacheVersion(new CacheExample.UpdateDao(db(), "UPDATE nosql_test_rows SET val = 'b' WHERE grp = ?"), binds(saId), new VersionUpdateCheckKey(TABLE, saId));
        read(cache, new CountingDao(), keys);
        HBaseCache hbase = new HBaseCache();
        hbase.markUnavaliable(hbase.getCacheValue(keys));
        hbase.close();

        HBaseConnection connection = (HBaseConnection) HBaseConnectionPool.getConnectionFactory().getConnection();
        try {
            assertEquals(1, count(connection.getStatstic(CacheStatType.BIRTH, keys), "B^BIR^MDT"));
            assertEquals(1, count(connection.getStatstic(CacheStatType.BIRTH, keys), "B^BIR^ADS"));
            assertEquals(1, count(connection.getStatstic(CacheStatType.REFRESH, keys), "B^RFR^SHS"));
            assertEquals(1, count(connection.getStatstic(CacheStatType.DISABLE, keys), "B^DIS^ADT"));
            // Keys for saId 04 under the same SQL ID show 0 in the refresh bucket, so the refresh
            // of the shard 03 entry is not counted for them.
            assertEquals(0, count(connection.getStatstic(CacheStatType.REFRESH, personalKeys(sqlId("HStat" + RUN), "S" + RUN + "04")), "B^RFR^SHS"));
        } finally {
            connection.close();
        }
        HTable table = table();
        // The raw BIRTH row key is the shard, STATJ_MDT^BIR, today's date as yyyyMMdd and the SQL
        // ID, joined by ^. Its st_c cell holds the count as an 8-byte long, 1 here.
        assertEquals("the BIRTH row of shard 03", 1L, Bytes.toLong(table.get(new Get(Bytes.toBytes("03^STATJ_MDT^BIR^" + org.apache.commons.lang.time.DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd") + "^" + sqlId("HStat" + RUN)))).getValue(CF, Bytes.toBytes("st_c"))));
        table.close();
    }

    /** J11: a blocked shard goes to the database until the half-down interval has passed. */
    @Test
    public void blockedShardIsServedFromTheDatabaseUntilItExpires() throws Exception {
        final String saId = "S" + RUN + "11";
        setRows(saId, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = personalKeys(sqlId("HbaseSvc"), saId);
        read(cache, dao, keys);
        read(cache, dao, keys);
        assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());

        // With shard 11 blocked, the read bypasses HBase. It returns the database's b and reports
        // USERDB.
        HBaseRegionBlocker.getBlocker().addBlockedTarget("11");
        setRows(saId, "b");
        assertEquals(Arrays.asList("b"), vals(read(cache, dao, keys)));
        assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());

        // The test gives the block up to 10000 ms to lapse on its own; nothing here unblocks the
        // shard.
        waitUntil("the block expires", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !HBaseRegionBlocker.getBlocker().hasBlockedShard("11");
            }
        });
        HBaseCache hbase = new HBaseCache();
        // One miss and one hit leave the usage count at 1. A blocked read that had reached the
        // HBase entry would have raised it.
        assertEquals("the blocked read made no HBase call", 1L, hbase.getCacheValue(keys).getUsageCount());
        hbase.close();
        // Once the block lapses, HBase serves the cached a again, although the database now holds
        // b.
        assertEquals(Arrays.asList("a"), vals(read(cache, dao, keys)));
        assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
    }

    /** A version stored as an 8-byte long is rewritten as text from its stored value; an interrupted write is error 3006. */
    @Test
    public void versionStoredAsLongIsRewrittenAsText() throws Exception {
        String saId = "S" + RUN + "05";
        // The third argument, X, becomes part of the row key checked below: 05^saId^X^PWH.
        VersionUpdateCheckKey versions = new VersionUpdateCheckKey(TABLE, saId, "X");
        HBaseConnection connection = (HBaseConnection) HBaseConnectionPool.getConnectionFactory().getConnection();
        try {
            // createCurrentVersion stores the version as an 8-byte long, which Bytes.toLong reads
            // back as 1.
            assertEquals(1, connection.createCurrentVersion(versions));
            HTable table = table();
            byte[] row = Bytes.toBytes("05^" + saId + "^X^PWH");
            assertEquals(1L, Bytes.toLong(table.get(new Get(row)).getValue(CF, Bytes.toBytes("v"))));

            // Reading the version finds the long form, continues from the stored 1, and rewrites
            // the cell as the text 2. The update that follows then yields 3.
            assertEquals("the rewrite goes on from the stored 1", 2L, connection.getCurrentVersion(versions).getHbaseVersionTuples().get(0).getVersionNumber());
            assertEquals("2", Bytes.toString(table.get(new Get(row)).getValue(CF, Bytes.toBytes("v"))));
            connection.updateCurrentVersion(versions);
            assertEquals(3L, connection.getCurrentVersion(versions).getHbaseVersionTuples().get(0).getVersionNumber());
            table.close();

            // With the interrupt flag set, the next version write fails with 3006.
            // Thread.interrupted clears the flag in finally so it cannot reach later steps or
            // tests.
            Thread.currentThread().interrupt();
            try {
                connection.updateCurrentVersion(versions);
                fail("an interrupted version write fails");
            } catch (NosqlCacheException e) {
                assertEquals(3006, e.getErrorCode());
            } finally {
                Thread.interrupted();
            }
        } finally {
            connection.close();
        }
    }

    /** A result row missing a column, or with an av of the wrong width, is flagged as corrupted. */
    @Test
    public void rowMissingAColumnOrWithANarrowAvIsCorrupted() throws Exception {
        String saId = "S" + RUN + "06";
        setRows(saId, "a");
        RowKeyList partialKeys = personalKeys(sqlId("HbaseSvc"), saId, "partial");
        partialKeys.setRedisKey(false);
        RowKeyList fullKeys = personalKeys(sqlId("HbaseSvc"), saId, "full");
        // The full keys get a complete entry through a normal read, which serves as the
        // uncorrupted baseline below.
        read(new NosqlResultCache(), new CountingDao(), fullKeys);
        HTable table = table();
        // The partial row is written straight to the cache table with only a ci cell, so it exists
        // but lacks the other columns.
        Put partial = new Put(Bytes.toBytes(partialKeys.getResultKey()));
        partial.add(CF, Bytes.toBytes("ci"), Bytes.toBytes("x"));
        table.put(partial);

        HBaseConnection connection = (HBaseConnection) HBaseConnectionPool.getConnectionFactory().getConnection();
        try {
            CacheValue value = connection.getCacheValue(partialKeys);
            assertTrue(value.isExistInCache());
            assertTrue(value.isCurrupted());
            value = connection.getCacheValue(fullKeys);
            assertFalse(value.isCurrupted());
            assertNotNull(value.getCachedVersion());

            // Only av is overwritten, with a single byte, and every other column stays, so the
            // corrupted flag comes from the width of av alone.
            Put narrow = new Put(Bytes.toBytes(fullKeys.getResultKey()));
            narrow.add(CF, Bytes.toBytes("av"), new byte[] {1});
            table.put(narrow);
            assertTrue(connection.getCacheValue(fullKeys).isCurrupted());
        } finally {
            connection.close();
            table.close();
        }
    }
}
