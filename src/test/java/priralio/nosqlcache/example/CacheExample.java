/*
 * Seeds two PostgreSQL tables with known rows, then reads each one twice through NosqlResultCache
 * and prints which cache type served each read. QueryDao and UpdateDao share one JDBC connection
 * and bind parameters through prepare. The cache calls them with the parameter lists that main
 * builds. main runs the table setup directly through UpdateDao, outside the cache. The personal
 * update goes through updateWithCacheVersion with the same check key as the reads around it.
 */
package priralio.nosqlcache.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import priralio.nosqlcache.CacheableExecutor;
import priralio.nosqlcache.LocalHBase;
import priralio.nosqlcache.NosqlResultCache;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.VersionUpdateExcutor;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.redis.RedisPoolManager;

import redis.clients.jedis.Jedis;

/**
 * A caller's DAO on two small PostgreSQL tables, read through NosqlResultCache: a common table
 * cached in Redis and a personal table cached in HBase, then an update of the personal rows.
 */
public class CacheExample {

    /** One row of a query; the cache stores the list of rows. */
    public static class Row {
        /**
         * Filled from the first selected column: category_id for the category query and sa_id for
         * the history query.
         */
        public String key;
        public String title;

        @Override
        public String toString() {
            // A list of rows prints as, for example, [C01=Movies, C01=Series].
            return key + "=" + title;
        }
    }

    /** Binds the parameters in order. */
    static PreparedStatement prepare(Connection connection, String sql, List<Object> parameters) throws SQLException {
        // JDBC parameter indices start at 1, so list element i binds to placeholder i + 1, and the
        // list needs one element per placeholder.
        PreparedStatement stmt = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.size(); i++) {
            stmt.setObject(i + 1, parameters.get(i));
        }
        return stmt;
    }

    /** The DAO's query: maps two columns to a Row. */
    public static class QueryDao implements CacheableExecutor<Row> {
        final Connection mConnection;
        final String mSql;

        public QueryDao(Connection connection, String sql) {
            mConnection = connection;
            mSql = sql;
        }

        @Override
        public List<Row> execute(List<Object> parameters) throws SQLException {
            List<Row> rows = new ArrayList<Row>();
            // The ResultSet closes before its statement, and a query with no matching rows returns
            // an empty list, not null.
            try (PreparedStatement stmt = prepare(mConnection, mSql, parameters)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Row row = new Row();
                        row.key = rs.getString(1);
                        row.title = rs.getString(2);
                        rows.add(row);
                    }
                }
            }
            return rows;
        }

        @Override
        public Class<Row> getReturnType() {
            return Row.class;
        }
    }

    /** The DAO's update: returns the update count. */
    public static class UpdateDao implements VersionUpdateExcutor {
        final Connection mConnection;
        final String mSql;

        public UpdateDao(Connection connection, String sql) {
            mConnection = connection;
            mSql = sql;
        }

        @Override
        public int execute(List<Object> parameters) throws SQLException {
            try (PreparedStatement stmt = prepare(mConnection, mSql, parameters)) {
                return stmt.executeUpdate();
            }
        }
    }

    static void update(Connection conn, String sql, Object... binds) throws SQLException {
        // The update count is dropped, and DDL statements report 0 anyway.
        new UpdateDao(conn, sql).execute(Arrays.asList(binds));
    }

    static void print(String what, List<Row> rows, NosqlResultCache cache) {
        // getLastExecutionCacheType reflects the most recent cache call, so print must run right
        // after the call it reports.
        System.out.println(what + ": " + rows + " <- " + cache.getLastExecutionCacheType());
    }

    public static void main(String[] args) throws Exception {
        LocalHBase.start();
        Configuration config = Configuration.getInstance();
        Connection conn = DriverManager.getConnection(config.getDatabaseConnectionUrl(), config.getDatabaseUser(), config.getDatabasePassword());
        update(conn, "CREATE TABLE IF NOT EXISTS example_category (category_id varchar(20), title varchar(100))");
        update(conn, "CREATE TABLE IF NOT EXISTS example_watch_history (sa_id varchar(20), stb_mac varchar(20), title varchar(100))");
        // Deleting before inserting keeps reruns from adding duplicates, so each run starts with
        // two category rows and one history row.
        update(conn, "DELETE FROM example_category WHERE category_id = ?", "C01");
        // Both rows share category_id C01, so the query returns two rows ordered by title: Movies,
        // then Series.
        update(conn, "INSERT INTO example_category VALUES (?, ?), (?, ?)", "C01", "Movies", "C01", "Series");
        update(conn, "DELETE FROM example_watch_history WHERE sa_id = ?", "SA000123");
        update(conn, "INSERT INTO example_watch_history VALUES (?, ?, ?)", "SA000123", "v000000000001", "First film");

        NosqlResultCache cache = new NosqlResultCache();
        // Polls every 100 ms with no limit, so main waits forever if no pool ever starts.
        while (RedisPoolManager.getPoolManager().getRunningPoolSize() == 0) {
            Thread.sleep(100);
        }

        // Common table: whoever loads PT_VO_CATEGORY bumps its Redis version key.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // INCR treats a missing key as 0 before adding 1, so this works on an empty Redis and
            // changes the value on every run.
            jedis.incr("V^VCT^C01");
        }
        QueryDao categories = new QueryDao(conn, "SELECT category_id, title FROM example_category WHERE category_id = ? ORDER BY title");
        RowKeyList categoryKeys = new RowKeyList("C01");
        categoryKeys.setSqlId("Example_getCategory_20261217_0001");
        // The second pass repeats the identical call so the two printed cache types can be
        // compared.
        for (int i = 0; i < 2; i++) {
            List<Row> rows = cache.getCachedResult(categories, Arrays.<Object>asList("C01"), categoryKeys, new VersionUpdateCheckKey("PT_VO_CATEGORY", "C01"));
            print("common read", rows, cache);
        }

        // Personal table: keyed by SA_ID and STB_MAC, versioned per subscriber in HBase.
        QueryDao history = new QueryDao(conn, "SELECT sa_id, title FROM example_watch_history WHERE sa_id = ? ORDER BY title");
        // Unlike the category keys, no row key is passed here; the SA_ID and STB_MAC fields are
        // set instead.
        RowKeyList historyKeys = new RowKeyList();
        historyKeys.setSqlId("Example_getHistory_20261217_0001");
        historyKeys.setSaId("SA000123");
        historyKeys.setStbMac("v000000000001");
        for (int i = 0; i < 2; i++) {
            List<Row> rows = cache.getCachedResult(history, Arrays.<Object>asList("SA000123"), historyKeys, new VersionUpdateCheckKey("PT_VO_WATCH_HISTORY", "SA000123"));
            print("personal read", rows, cache);
        }
        // Inserts a second history row for the same subscriber, passing the same table and
        // subscriber check key that the reads use.
        int count = cache.updateWithCacheVersion(new UpdateDao(conn, "INSERT INTO example_watch_history VALUES (?, ?, ?)"),
                Arrays.<Object>asList("SA000123", "v000000000001", "Second film"), new VersionUpdateCheckKey("PT_VO_WATCH_HISTORY", "SA000123"));
        System.out.println("personal update: " + count + " row <- " + cache.getLastExecutionCacheType());
        // The table now holds First film and Second film for SA000123, and this read reuses the
        // keys from before the update.
        List<Row> rows = cache.getCachedResult(history, Arrays.<Object>asList("SA000123"), historyKeys, new VersionUpdateCheckKey("PT_VO_WATCH_HISTORY", "SA000123"));
        print("personal read", rows, cache);

        conn.close();
        // System.exit ends the JVM even if other non-daemon threads are still running.
        System.exit(0);
    }
}
