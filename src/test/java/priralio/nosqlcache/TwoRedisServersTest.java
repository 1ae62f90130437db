/*
 * Starts two local redis-server processes and waits until the cache reports both pools running. It
 * then checks three things: results are spread over both servers, reads keep working while one
 * server is stopped, and that server takes entries again once it returns. A second test checks
 * that the statistics switch in its configuration stops BIRTH counters only. Helpers start or stop
 * a server by index into PORTS and SERVERS, read a server's key count, and poll the
 * RedisConnecctionImpl bean for pool counts. The failover test ends with both servers running
 * again.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static priralio.nosqlcache.TestSupport.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import priralio.nosqlcache.redis.JedisPoolFactory;
import priralio.nosqlcache.runtimestat.RedisConnecctionImpl;

import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs in a JVM of its own with src/test/resources/nosql-failover.conf: two Redis servers on
 * ports 6391 and 6392, started and stopped here, and BIRTH statistics of Redis turned off.
 */
public class TwoRedisServersTest {
    /**
     * Index i of PORTS belongs to the process at index i of SERVERS.
     */
    static final int[] PORTS = {6391, 6392};
    static final Process[] SERVERS = new Process[2];

    /**
     * The server saves nothing to disk and logs to target/redis-<port>.log. The method returns
     * only once PING answers PONG, within ten seconds. Any connect error counts as not ready yet.
     */
    static void startServer(final int i) throws Exception {
        SERVERS[i] = new ProcessBuilder("redis-server", "--port", String.valueOf(PORTS[i]), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(new java.io.File("target/redis-" + PORTS[i] + ".log")).start();
        waitUntil("redis on " + PORTS[i], 10000, new Callable<Boolean>() {
            public Boolean call() {
                try (Jedis jedis = new Jedis("127.0.0.1", PORTS[i])) {
                    return "PONG".equals(jedis.ping());
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    static void stopServer(int i) throws Exception {
        // Waiting for the process to end makes sure the server is down before the test goes on.
        SERVERS[i].destroy();
        SERVERS[i].waitFor();
    }

    /**
     * Key count of one server, used to see whether it received any entries.
     */
    static long dbSize(int i) {
        try (Jedis jedis = new Jedis("127.0.0.1", PORTS[i])) {
            return jedis.dbSize();
        }
    }

    static void waitForPools(final int running, final int failed) throws Exception {
        // Polls a fresh bean for up to twenty seconds, until the running and failed counts both
        // match.
        final RedisConnecctionImpl bean = new RedisConnecctionImpl();
        waitUntil(running + " running and " + failed + " failed pools", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return bean.getRunningPoolSize() == running && bean.getFailedPoolSize() == failed;
            }
        });
    }

    @BeforeClass
    public static void servers() throws Exception {
        startServer(0);
        startServer(1);
        // Creating a cache starts the pools on background threads, so the tests wait until both
        // are running.
        new NosqlResultCache();
        waitForPools(2, 0);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        stopServer(0);
        stopServer(1);
    }

    /** J10 */
    @Test
    public void callsAreSpreadAndFailOverToTheOtherServer() throws Exception {
        try (Jedis jedis = JedisPoolFactory.getConnectionFactory().getTargetPool().getResource()) {
            // The factory's target pool reaches the first configured server, port 6391.
            assertEquals("JedisPoolFactory reaches the configured port", "6391", jedis.configGet("port").get(1));
        }
        String grp = "j10-" + RUN;
        setRows(grp, "a");
        NosqlResultCache cache = new NosqlResultCache();
        // Six distinct keys are each answered as REDIS_DB, after which both servers must hold
        // keys.
        for (int i = 0; i < 6; i++) {
            cache.getCachedResult(new CountingDao(), binds(grp), commonKeys(sqlId("RoundSvc"), grp, "k" + i), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
            assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
        }
        assertTrue(dbSize(0) > 0 && dbSize(1) > 0);

        stopServer(1);
        // With server 1 stopped, twelve new keys still return row a, each answered as REDIS_DB.
        // The manager then reports one running and one failed pool.
        for (int i = 0; i < 12; i++) {
            assertEquals(Arrays.asList("a"), vals(cache.<priralio.nosqlcache.example.CacheExample.Row>getCachedResult(new CountingDao(), binds(grp),
                    commonKeys(sqlId("FailSvc"), grp, "k" + i), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp))));
            assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
        }
        waitForPools(1, 1);

        // After the restart the failed pool runs again, and two new keys give the returned server
        // an entry.
        startServer(1);
        waitForPools(2, 0);
        cache.getCachedResult(new CountingDao(), binds(grp), commonKeys(sqlId("BackSvc"), grp, "k0"), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        cache.getCachedResult(new CountingDao(), binds(grp), commonKeys(sqlId("BackSvc"), grp, "k1"), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertTrue("the returned server takes calls again", dbSize(1) > 0);
    }

    /**
     * Adds one hash field's count across both servers, since each server keeps its own buckets. A
     * missing field counts as 0.
     */
    static long sum(String bucket, String field) {
        long sum = 0;
        for (int port : PORTS) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                String count = jedis.hget(bucket, field);
                sum += count == null ? 0 : Long.parseLong(count);
            }
        }
        return sum;
    }

    /** J7: STATS_LOGGING_REDIS_BIRTH_TURN_OFF=Y stops BIRTH counters only. */
    @Test
    public void statisticsSwitchStopsBirthCounters() throws Exception {
        String grp = "j7off-" + RUN;
        setRows(grp, "a");
        // RUN in the SQL ID makes the statistics field new to this run.
        String sqlId = sqlId("OffSvc" + RUN);
        String today = DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd");
        RowKeyList keys = commonKeys(sqlId, grp);
        NosqlResultCache cache = new NosqlResultCache();
        cache.getCachedResult(new CountingDao(), binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        // Bumps this group's version key on both servers, so a later read refreshes its cached
        // entry.
        for (int port : PORTS) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.incr("V^VCT^" + grp);
            }
        }
        // each server holds its own entry: reads alternate until the first one is refreshed
        for (int i = 0; i < 4 && sum("B^RFR^SDS", "STATJ_SDS^RFR^OffSvc" + RUN + "_getList^" + today) == 0; i++) {
            cache.getCachedResult(new CountingDao(), binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        }
        // Exactly one REFRESH count is written across the servers. The BIRTH count for this SQL ID
        // stays 0 even though the first read created the entry.
        assertEquals(1, sum("B^RFR^SDS", "STATJ_SDS^RFR^OffSvc" + RUN + "_getList^" + today));
        assertEquals(0, sum("B^BIR^MDT", "STATJ_MDT^BIR^" + today + "^" + sqlId));
    }
}
