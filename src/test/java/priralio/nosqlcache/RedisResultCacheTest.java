/*
 * Integration tests for common tables, whose results NosqlResultCache keeps in Redis, with source
 * rows in PostgreSQL reached through CountingDao. Freshness depends on the Redis version key
 * V^VCT^ plus the group: incrementing it makes the next read go back to the database. Tests also
 * edit Redis entries by hand through Jedis. They cover consistency check points, background
 * refresh of long-running queries, statistics buckets, and the direct and PreparedStatement entry
 * points.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static priralio.nosqlcache.TestSupport.*;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.example.CacheExample.Row;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.redis.RedisCache;

import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Reads of common tables through NosqlResultCache against Redis and PostgreSQL.
 */
public class RedisResultCacheTest {
    /**
     * Today's date as yyyyMMdd, the suffix of the daily statistics fields and of the disable
     * bucket name.
     */
    static final String TODAY = DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd");

    @BeforeClass
    public static void redis() throws Exception {
        waitForRedis();
    }

    /** The caller's query failing, as on a missing table. */
    static class FailingDao extends CountingDao {
        FailingDao() throws SQLException {
        }

        @Override
        public List<Row> execute(List<Object> parameters) throws SQLException {
            // The call is counted before the throw, so tests can see how many times the query was
            // attempted.
            calls.incrementAndGet();
            throw new SQLException("relation does not exist");
        }
    }

    /** J1 */
    @Test
    public void commonReadIsStoredServedAndRefreshedAfterVersionBump() throws Exception {
        String grp = "j1-" + RUN;
        setRows(grp, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = commonKeys(sqlId("RedisSvc"), grp);

        // A miss: the rows come from the DAO and are stored, reported as REDIS_DB.
        List<Row> rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
        assertEquals(Arrays.asList("a"), vals(rows));

        // The database now holds a and b, but the entry is still current, so Redis serves a and
        // the DAO count stays at 1.
        setRows(grp, "a", "b");
        rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
        assertEquals(Arrays.asList("a"), vals(rows));
        assertEquals(1, dao.calls.get());

        // Incrementing the group's version key makes the entry stale. The next read goes to the
        // database (REDIS_DB) for a and b, the read after it is a hit, and the DAO count ends at
        // 2.
        try (Jedis jedis = jedis()) {
            jedis.incr("V^VCT^" + grp);
        }
        rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
        assertEquals(Arrays.asList("a", "b"), vals(rows));

        rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
        assertEquals(Arrays.asList("a", "b"), vals(rows));
        assertEquals(2, dao.calls.get());

        try {
            // This SQL ID splits into three tokens at the underscores and is refused with 1003.
            cache.getCachedResult(dao, binds(grp), commonKeys("RedisSvc_getList_20261217", grp), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
            fail("an SQL ID of three tokens is refused");
        } catch (InvalidParameterException e) {
            assertEquals(1003, e.getErrorCode());
        }
        try {
            // The extra key suffix miss gives a key with no entry, so FailingDao runs, and its
            // SQLException reaches the caller as code 1010.
            cache.getCachedResult(new FailingDao(), binds(grp), commonKeys(sqlId("RedisSvc"), grp, "miss"), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
            fail("a failed query on a miss reaches the caller");
        } catch (NosqlCacheException e) {
            assertEquals(1010, e.getErrorCode());
        }
    }

    /** J1: an entry flagged as corrupted on read is not served; the database rows replace it. */
    @Test
    public void corruptedEntryIsReplacedFromTheDatabase() throws Exception {
        String grp = "j1c-" + RUN;
        setRows(grp, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = commonKeys(sqlId("RedisSvc"), grp);
        cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        setRows(grp, "b");
        try (Jedis jedis = jedis()) {
            // Overwriting the om field spoils the stored entry. The read then takes b from the
            // database and stores it again, for 2 DAO calls in all.
            jedis.hset("D^" + sqlId("RedisSvc") + "^" + grp, "om", "x");
        }
        List<Row> rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(Arrays.asList("b"), vals(rows));
        assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
        assertEquals(2, dao.calls.get());
    }

    /** J5: CheckedSvc is mapped to CHK_LEVEL_1 (interval 2 for the first 4 uses, then 5). */
    @Test
    public void consistencyCheckPointMarksChangedEntryUnavailable() throws Exception {
        String grp = "j5-" + RUN;
        setRows(grp, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        String sqlId = sqlId("CheckedSvc");
        RowKeyList keys = commonKeys(sqlId, grp);

        // Trace with interval 2: this read is the miss, the next is use 1, and the one after is
        // use 2, the check point. At the check point the database is queried even though the entry
        // is current.
        cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
        setRows(grp, "b");
        List<Row> rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals("use 1 is no check point", NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
        assertEquals(Arrays.asList("a"), vals(rows));

        rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals("use 2 is a check point", NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
        assertEquals(Arrays.asList("b"), vals(rows));
        try (Jedis jedis = jedis()) {
            // At the check point the database gave b where the entry held a. The av field becomes
            // the single byte 0, and the row key is counted once in today's disable bucket.
            assertArrayEquals(new byte[] {0}, jedis.hget(("D^" + sqlId + "^" + grp).getBytes(), "av".getBytes()));
            assertEquals("1", jedis.hget("B^DIS^ROW^" + TODAY, "D^" + sqlId + "^" + grp));
        }

        rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals("an unavailable entry is not served", NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
        // DAO calls: the miss, the check point and this read give 3.
        assertEquals(3, dao.calls.get());
    }

    /** J6: LONG_RUNNING_LongSvc_getList=true */
    @Test
    public void longRunningQueryIsServedFromCacheAndRefreshedInBackground() throws Exception {
        final String grp = "j6-" + RUN;
        setRows(grp, "old");
        final CountingDao dao = new CountingDao();
        final NosqlResultCache cache = new NosqlResultCache();
        final RowKeyList keys = commonKeys(sqlId("LongSvc"), grp);

        // Stores old. Then the database changes to new and the version is bumped, which would
        // otherwise force a database read.
        cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        setRows(grp, "new");
        try (Jedis jedis = jedis()) {
            jedis.incr("V^VCT^" + grp);
        }
        // LongSvc is configured as long running, so the stale entry is served at once with type
        // REDIS while the refresh goes on elsewhere.
        List<Row> rows = cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
        assertEquals(Arrays.asList("old"), vals(rows));

        // Polls through the cache until the refreshed rows appear. Each poll is a cache hit, so
        // the DAO count stays at the first read plus one refresh.
        waitUntil("the background refresh stored the new rows", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return vals(cache.<Row>getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp))).equals(Arrays.asList("new"));
            }
        });
        assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
        assertEquals("one read and one background refresh", 2, dao.calls.get());
    }

    /** J6: a request leaves the pending list when its retries run out, and one queued while the pool is resized runs. */
    @Test
    public void longRunningRequestsLeaveThePendingList() throws Exception {
        String grp = "j6l-" + RUN;
        setRows(grp, "a");
        final RowKeyList keys = commonKeys(sqlId("LongSvc"), grp);
        // Stores an entry for LongSvc and bumps its version, so the entry read below is stale when
        // it is handed to the manager.
        new NosqlResultCache().getCachedResult(new CountingDao(), binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        try (Jedis jedis = jedis()) {
            jedis.incr("V^VCT^" + grp);
        }
        RedisCache redis = new RedisCache();
        CacheValue entry = redis.getCacheValue(keys);
        redis.close();
        final LongQueryExcutionManager manager = LongQueryExcutionManager.getExecutionManager();
        final RuntimeAdaptableConfiguration config = RuntimeAdaptableConfiguration.getInstance();
        Callable<Boolean> unlisted = new Callable<Boolean>() {
            public Boolean call() {
                return !manager.hasSameRequest(keys);
            }
        };

        // With a retry count of 1, the failing request runs once, is re-queued after the 1 s retry
        // sleep, and is then dropped. The 2000 ms sleep covers that, and the call count stays 1.
        config.setLongQueryExecutorRetryCount(1);
        try {
            final FailingDao failing = new FailingDao();
            manager.addLongRunningRequest(failing, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp), entry, 0);
            waitUntil("the request failed", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return failing.calls.get() == 1;
                }
            });
            Thread.sleep(2000);
            assertTrue("the request is re-queued after LONG_QUERY_EXECUTOR_RETRY_SLEEP_TIME_SEC=1, then dropped", unlisted.call());
            assertEquals(1, failing.calls.get());
        } finally {
            config.setLongQueryExecutorRetryCount(3);
        }

        final CountingDao dao = new CountingDao();
        // The resize runs on its own thread, and the request is queued 100 ms after that thread
        // starts, so the two can overlap. The request must still run once and leave the pending
        // list.
        Thread resize = new Thread() {
            public void run() {
                config.setLongQueryExecutorThreadMax(4);
            }
        };
        resize.start();
        Thread.sleep(100);
        manager.addLongRunningRequest(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp), entry, 0);
        resize.join();
        // Thread max goes back to 3 only after the resize thread has finished.
        config.setLongQueryExecutorThreadMax(3);
        waitUntil("the request queued during the resize ran", 10000, unlisted);
        assertEquals(1, dao.calls.get());
    }

    /** J7 (Redis): counters in the buckets of STAT_TYPE_BIRTH, STAT_TYPE_REFRESH and STAT_TYPE_DISABLE. */
    @Test
    public void statisticsCountBirthRefreshAndDisable() throws Exception {
        String grp = "j7-" + RUN;
        setRows(grp, "a");
        NosqlResultCache cache = new NosqlResultCache();
        String sqlId = sqlId("StatSvc" + RUN);
        RowKeyList keys = commonKeys(sqlId, grp);

        // A miss counts one BIRTH under B^BIR^MDT, with a field holding the full SQL ID, and one
        // under B^BIR^ADS, with a field holding only StatSvc plus RUN.
        cache.getCachedResult(new CountingDao(), binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        try (Jedis jedis = jedis()) {
            assertEquals("1", jedis.hget("B^BIR^MDT", "STATJ_MDT^BIR^" + TODAY + "^" + sqlId));
            assertEquals("1", jedis.hget("B^BIR^ADS", "STATJ_ADS^BIR^StatSvc" + RUN + "^" + TODAY));
            jedis.incr("V^VCT^" + grp);
        }
        // The hour is taken before the refreshing read because the refresh field carries
        // yyyyMMddHH. The read after the version bump counts one REFRESH.
        String hour = DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMddHH");
        cache.getCachedResult(new CountingDao(), binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));

        RedisCache redis = new RedisCache();
        CacheValue entry = redis.getCacheValue(keys);
        redis.markUnavaliable(entry);
        redis.close();
        try (Jedis jedis = jedis()) {
            assertEquals("1", jedis.hget("B^RFR^SHT", "STATJ_SHT^RFR^" + hour + "^StatSvc" + RUN + "_getList"));
            assertEquals("1", jedis.hget("B^DIS^SDS", "STATJ_SDS^DIS^StatSvc" + RUN + "_getList^" + TODAY));
            assertEquals("1", jedis.hget("B^DIS^ROW^" + TODAY, "D^" + sqlId + "^" + grp));
            // The refresh is counted under B^RFR^SHT but not in B^RFR^MDT, so hget there returns
            // null.
            assertEquals(null, jedis.hget("B^RFR^MDT", "STATJ_MDT^RFR^" + TODAY + "^" + sqlId));
        }
    }

    /** J12 */
    @Test
    public void directAndStatementCalls() throws Exception {
        NosqlResultCache cache = new NosqlResultCache();
        try {
            // executeQuery wraps the DAO's SQLException in a NosqlCacheException with code 1010.
            // Its message joins the code, a fixed text and the original message, each in brackets.
            cache.executeQuery(new FailingDao(), binds("x"));
            fail("an SQLException is wrapped");
        } catch (NosqlCacheException e) {
            assertEquals(1010, e.getErrorCode());
            assertEquals("[C-1010][oracle query error][relation does not exist]", e.getMessage());
        }

        String grp = "j12-" + RUN;
        setRows(grp, "a", "b");
        PreparedStatement select = db().prepareStatement("SELECT val, 7 FROM nosql_test_rows WHERE grp = ? ORDER BY val");
        select.setString(1, grp);
        List<Object[]> rows = cache.getCachedResultFromStatement(db(), select, commonKeys(sqlId("StmtSvc"), grp), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(2, rows.size());
        // The constant 7 comes back as the string 7, so statement rows are returned as text
        // values.
        assertArrayEquals(new Object[] {"a", "7"}, rows.get(0));
        assertArrayEquals(new Object[] {"b", "7"}, rows.get(1));

        PreparedStatement change = db().prepareStatement("UPDATE nosql_test_rows SET val = 'c' WHERE grp = ?");
        change.setString(1, grp);
        // The raw PreparedStatement update returns its changed-row count, 2 for the rows a and b.
        assertEquals(2, cache.updateWithCacheVersion(db(), change, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp)));
        select.close();
        change.close();
    }
}
