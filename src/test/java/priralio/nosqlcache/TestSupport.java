package priralio.nosqlcache;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.example.CacheExample;
import priralio.nosqlcache.redis.RedisPoolManager;

import redis.clients.jedis.Jedis;

/**
 * Shared pieces of the tests: the caller's data in PostgreSQL (table nosql_test_rows), a DAO that
 * counts its calls, key builders with ids unique to this run, and waits.
 */
public class TestSupport {
    /** Makes every SQL id, key and SA_ID of this run new to Redis, HBase and PostgreSQL. */
    public static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L);

    private static Connection sConnection;

    public static synchronized Connection db() throws SQLException {
        if (sConnection == null) {
            Configuration config = Configuration.getInstance();
            sConnection = DriverManager.getConnection(config.getDatabaseConnectionUrl(), config.getDatabaseUser(), config.getDatabasePassword());
            update("CREATE TABLE IF NOT EXISTS nosql_test_rows (grp varchar(40), val varchar(40))");
        }
        return sConnection;
    }

    public static int update(String sql, Object... binds) throws SQLException {
        return new CacheExample.UpdateDao(db(), sql).execute(Arrays.asList(binds));
    }

    /** Replaces the rows of a group in the caller's table. */
    public static void setRows(String grp, String... vals) throws SQLException {
        update("DELETE FROM nosql_test_rows WHERE grp = ?", grp);
        for (String val : vals) {
            update("INSERT INTO nosql_test_rows VALUES (?, ?)", grp, val);
        }
    }

    /** The caller's query of one group, counting how often the cache runs it. */
    public static class CountingDao extends CacheExample.QueryDao {
        public final AtomicInteger calls = new AtomicInteger();

        public CountingDao() throws SQLException {
            super(db(), "SELECT grp, val FROM nosql_test_rows WHERE grp = ? ORDER BY val");
        }

        @Override
        public List<CacheExample.Row> execute(List<Object> parameters) throws SQLException {
            calls.incrementAndGet();
            return super.execute(parameters);
        }
    }

    public static List<String> vals(List<CacheExample.Row> rows) {
        List<String> vals = new ArrayList<String>();
        for (CacheExample.Row row : rows) {
            vals.add(row.title);
        }
        return vals;
    }

    public static List<Object> binds(Object... binds) {
        return Arrays.asList(binds);
    }

    /** SQL ID of a service: service, query order, modified date and a four-digit sequence. */
    public static String sqlId(String service) {
        return service + "_getList_20261217_0001";
    }

    public static RowKeyList commonKeys(String sqlId, String... conditions) {
        RowKeyList keys = new RowKeyList(conditions);
        keys.setSqlId(sqlId);
        return keys;
    }

    public static RowKeyList personalKeys(String sqlId, String saId, String... conditions) {
        RowKeyList keys = commonKeys(sqlId, conditions);
        keys.setSaId(saId);
        keys.setStbMac("v0001");
        return keys;
    }

    public static Jedis jedis() {
        return new Jedis("127.0.0.1", 6379);
    }

    public static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Pools are created on background threads; reads before that go to the database. */
    public static void waitForRedis() throws Exception {
        new NosqlResultCache();
        waitUntil("a Redis pool runs", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return RedisPoolManager.getPoolManager().getRunningPoolSize() > 0;
            }
        });
    }
}
