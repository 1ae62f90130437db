/*
 * Checks the fixed rules of the cache library through JUnit assertions: how RowKeyList builds
 * result and shard keys and validates SQL IDs, how VersionUpdateCheckKey compares versions, when a
 * Consistency level marks a check point, how SqlIdParser splits an id, TypeConverter round trips,
 * exception message layout, statistics bucket names and RedisConnectionPolicy codes. Refusals go
 * through assertRefused with a small callable interface. The versions helper builds one personal
 * key with an added common tuple, so the comparison tests differ only in the two version numbers
 * they pass.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.Consistency;
import priralio.nosqlcache.conf.ConsistencyMapper;
import priralio.nosqlcache.conf.RedisConnectionPolicy;
import priralio.nosqlcache.conf.SqlIdParser;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.stat.CacheStatFeature;
import priralio.nosqlcache.stat.CacheStatType;
import priralio.nosqlcache.util.TypeConverter;

import org.junit.Test;

/**
 * The rules the jobs rest on: keys, version comparison, check points, SQL IDs, conversions,
 * messages, statistics features and the connection policy.
 */
public class RulesTest {

    /**
     * Passes only when the call throws a NosqlCacheException with exactly this error code. A
     * normal return fails the test. The AssertionError from fail is not caught here, so it reaches
     * JUnit.
     */
    static void assertRefused(int code, Callable call) {
        try {
            call.call();
            fail("code " + code + " expected");
        } catch (NosqlCacheException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * A no-result action that may throw NosqlCacheException, written as anonymous classes below to
     * hand the call under test to assertRefused.
     */
    interface Callable {
        void call() throws NosqlCacheException;
    }

    @Test
    public void rowKeyListKeysAndValidation() throws Exception {
        final RowKeyList keys = new RowKeyList("A", "B");
        keys.setSqlId("SVC_01_20150101_0001");
        // Before setRedisKey(false), and with no SA_ID set, the key is D, then the SQL ID, then
        // each condition in order, joined by ^.
        assertEquals("D^SVC_01_20150101_0001^A^B", keys.getResultKey());
        keys.checkRowKeyValidation();

        // With the Redis key off and SA_ID and StbMac set, the key starts with the shard key,
        // followed by the SQL ID, SA_ID, StbMac and the conditions.
        keys.setRedisKey(false);
        keys.setSaId("SA000123");
        keys.setStbMac("mac");
        assertEquals("23^SVC_01_20150101_0001^SA000123^mac^A^B", keys.getResultKey());
        // SA000123 gives the shard key 23. The one-character SA_ID S then gets no shard key and is
        // refused with 1003.
        assertEquals("23", keys.getShardKey());
        keys.setSaId("S");
        assertRefused(1003, new Callable() { public void call() throws NosqlCacheException { keys.getShardKey(); } });

        // A blank SQL ID and one whose last underscore-separated part is empty both fail
        // validation with 1003. An empty part in the middle, as in A__C_D, passes.
        keys.setSqlId(" ");
        assertRefused(1003, new Callable() { public void call() throws NosqlCacheException { keys.checkRowKeyValidation(); } });
        keys.setSqlId("A_B_C_");
        assertRefused(1003, new Callable() { public void call() throws NosqlCacheException { keys.checkRowKeyValidation(); } });
        keys.setSqlId("A__C_D");
        keys.checkRowKeyValidation();
    }

    /**
     * Builds the personal key for PT_VO_WATCH_HISTORY and SA000123, plus one tuple for
     * PT_VO_CATEGORY C01. It then sets the version of the first HBase tuple to hbase and of the
     * first Redis tuple to redis. compareVersion sees these numbers, as the tests below show.
     */
    static VersionUpdateCheckKey versions(long hbase, long redis) throws Exception {
        VersionUpdateCheckKey versions = new VersionUpdateCheckKey("PT_VO_WATCH_HISTORY", "SA000123");
        versions.addVersionTuple("PT_VO_CATEGORY", "C01");
        versions.getHbaseVersionTuples().get(0).setVersionNumber(hbase);
        versions.getRedisVersionTuples().get(0).setVersionNumber(redis);
        return versions;
    }

    @Test
    public void compareVersionDecidesOnHBaseTuplesFirst() throws Exception {
        // PT_VO_WATCH_HISTORY counts as a personal table.
        assertTrue(versions(5, 1).hasPersonalTable);
        // When the HBase versions differ, the result is the argument's HBase version minus this
        // key's, whatever the Redis versions: 7-5=2 and 5-7=-2. When the HBase versions are equal,
        // it is the Redis difference, 4-1=3. A key for another table and id gives 0.
        assertEquals(2, versions(5, 1).compareVersion(versions(7, 0)));
        assertEquals(-2, versions(7, 1).compareVersion(versions(5, 9)));
        assertEquals(3, versions(5, 1).compareVersion(versions(5, 4)));
        assertEquals(0, versions(5, 1).compareVersion(versions(5, 1)));
        assertEquals("other keys do not match", 0, versions(5, 1).compareVersion(new VersionUpdateCheckKey("PT_VO_CATEGORY", "C02")));
    }

    @Test
    public void consistencyCheckPoints() {
        // AnySvc maps to level 0, for which neither use 0 nor use 10 is a check point.
        Consistency level0 = ConsistencyMapper.getConsistencyWithSqlId("AnySvc_getList_20261217_0001");
        assertTrue(level0.isCheckLevel0());
        assertFalse(level0.isConsistencyCheckPoint(0));
        assertFalse(level0.isConsistencyCheckPoint(10));

        // CheckedSvc=CHK_LEVEL_1: every 2nd use up to 2*2, then every 5th
        Consistency level1 = ConsistencyMapper.getConsistencyWithSqlId("CheckedSvc_getList_20261217_0001");
        assertEquals(4, level1.getInitialStageCount());
        assertTrue(level1.isConsistencyCheckPoint(2));
        assertFalse(level1.isConsistencyCheckPoint(3));
        assertTrue("the initial stage includes its last use", level1.isConsistencyCheckPoint(4));
        // Use 4 is even and still inside the initial stage. Use 5 is the first multiple of 5 after
        // the stage. Use 6 is even but past the stage, so it is no check point.
        assertTrue(level1.isConsistencyCheckPoint(5));
        assertFalse(level1.isConsistencyCheckPoint(6));
        assertTrue(level1.isConsistencyCheckPoint(10));
    }

    @Test
    public void sqlIdParserAndLongRunningIdentifier() {
        // The id splits at underscores into service, query order, modified date and sequence. The
        // long-running identifier puts LONG_RUNNING_ before service and order.
        SqlIdParser parser = new SqlIdParser("SVC_01_20150101_0001");
        assertEquals("SVC", parser.getServiceName());
        assertEquals("01", parser.getQueryOrder());
        assertEquals("20150101", parser.getModifiedDate());
        assertEquals("0001", parser.getSeq());
        assertEquals("SVC_01", parser.getServiceNameAndOrder());
        assertEquals("LONG_RUNNING_SVC_01", parser.getLongRunningIdentifier());
        // Empty parts between underscores are not counted, so A__B gives B as the query order. An
        // id with no underscore still gives SVC_ for service and order.
        assertEquals("B", new SqlIdParser("A__B").getQueryOrder());
        assertEquals("SVC_", new SqlIdParser("SVC").getServiceNameAndOrder());

        // Long running is decided by the configured service and query order: LongSvc with getList
        // is long running, LongSvc with getOther is not.
        assertTrue(Configuration.getInstance().isLongRunningSqlId("LongSvc_getList_20261217_0001"));
        assertFalse(Configuration.getInstance().isLongRunningSqlId("LongSvc_getOther_20261217_0001"));
    }

    @Test
    public void typeConverterRoundTrips() throws Exception {
        List<String> rows = new ArrayList<String>(Arrays.asList("a", "b"));
        assertEquals(rows, TypeConverter.<String>toList(TypeConverter.toBytes(rows)));
        // Serialized lists compare by content, so a copy of rows is the same result set and a
        // shorter list is not.
        assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(rows), TypeConverter.toBytes(new ArrayList<String>(rows))));
        assertFalse(TypeConverter.isSameResultSet(TypeConverter.toBytes(rows), TypeConverter.toBytes(Arrays.asList("a"))));

        // A key written to bytes and read back keeps its tuples and versions. It compares as 0
        // with an equal fresh key and as 6-5=1 with one whose HBase version is higher.
        VersionUpdateCheckKey read = TypeConverter.toVersionUpdateCheckKey(TypeConverter.toBytes(versions(5, 1)));
        assertEquals(0, read.compareVersion(versions(5, 1)));
        assertEquals(1, read.compareVersion(versions(6, 1)));
        // The key read back still builds its HBase version key from the shard key, the SA_ID and a
        // per-table code.
        assertEquals("23^SA000123^PWH", read.getHbaseVersionTuples().get(0).getHbaseVersionKey());

        // Redis numbers are stored as decimal text, so 42 becomes the bytes of 42. toBytes and
        // toLong use a different binary form. A non-numeric text and a two-byte array both raise
        // DataCorruptionException with code 1017.
        assertArrayEquals("42".getBytes("UTF-8"), TypeConverter.toRedisBytes(42));
        assertEquals(42L, TypeConverter.toRedisLong(TypeConverter.toRedisBytes(42)));
        assertEquals(7L, TypeConverter.toLong(TypeConverter.toBytes(7L)));
        try {
            TypeConverter.toRedisLong("4x".getBytes("UTF-8"));
            fail("a corrupted number is refused");
        } catch (DataCorruptionException e) {
            assertEquals(1017, e.getErrorCode());
        }
        try {
            TypeConverter.toLong(new byte[] {1, 2});
            fail("a short long is refused");
        } catch (DataCorruptionException e) {
            assertEquals(1017, e.getErrorCode());
        }
    }

    @Test
    public void exceptionMessageFormat() {
        // A message reads [letter-code][text], and the arguments, if any, are joined by commas in
        // a third bracket. The letter is R for 2001 and 2021, H for 3006 and C for 1003 and 4001.
        // An empty argument array adds no bracket.
        assertEquals("[R-2001][Redis connection timeout][host,6379]", new NosqlCacheException(2001, "host", "6379").getMessage());
        assertEquals("[H-3006][Region node failed.]", new NosqlCacheException(3006, new String[0]).getMessage());
        assertEquals("[C-1003][RowKey varaible isn't valid][SQL_ID is null.]", new InvalidParameterException(1003, "SQL_ID is null.").getMessage());
        // A code without a text shows null inside the second bracket.
        assertEquals("[C-4001][null]", new NosqlCacheException(4001, new String[0]).getMessage());
        assertEquals("[R-2021][Cast Exception]", new DataCorruptionException(DataCorruptionException.ECODE_REDIS_CAST_EXCEPTION).getMessage());
        // Built from the code alone, getMessage is null, yet getErrorMessage still returns the
        // text for 1013.
        assertNull(new NosqlCacheException(1013).getMessage());
        assertEquals("Blocking is set. No operation can be pass through the cache layer.", new NosqlCacheException(1013).getErrorMessage());
    }

    @Test
    public void statFeatureCodesAndFallback() {
        CacheStatFeature feature = new CacheStatFeature(CacheStatType.BIRTH, "SMS");
        // The bucket id and the row key header both carry the type code BIR and the target SMS, in
        // different orders.
        assertEquals("B^BIR^SMS", feature.getBucketId());
        assertEquals("STATJ_SMS^BIR", feature.getStatRowKeyHeader());
        assertEquals("B^DIS^MDT", new CacheStatFeature(CacheStatType.DISABLE, "AB").getBucketId());
        assertEquals("B^DIS^MDT", new CacheStatFeature(CacheStatType.DISABLE, null).getBucketId());
        assertEquals("an unknown letter keeps its default", "B^RFR^MHT", new CacheStatFeature(CacheStatType.REFRESH, "XHZ").getBucketId());
    }

    @Test
    public void connectionPolicyByCode() {
        // Code 0 selects ROUND_ROBIN and code 1 FIRST_LIGHT. Code 7, which is neither, also gives
        // FIRST_LIGHT.
        assertEquals(RedisConnectionPolicy.ROUND_ROBIN, RedisConnectionPolicy.getPolicy(0));
        assertEquals(RedisConnectionPolicy.FIRST_LIGHT, RedisConnectionPolicy.getPolicy(1));
        assertEquals(RedisConnectionPolicy.FIRST_LIGHT, RedisConnectionPolicy.getPolicy(7));
    }

    @Test
    public void versionTupleKeysAndShards() throws Exception {
        // A personal table puts its tuple in the HBase list, keyed shard^SA_ID^extra id^code with
        // shard 23. Asking it for a Redis key gives 1004.
        final VersionTuple personal = new VersionUpdateCheckKey("PT_VO_WATCH_HISTORY", "SA000123", "X").getHbaseVersionTuples().get(0);
        assertEquals("23^SA000123^X^PWH", personal.getHbaseVersionKey());
        assertEquals("23", personal.getShardKey());
        assertRefused(1004, new Callable() { public void call() throws NosqlCacheException { personal.getRedisVersionKey(); } });

        // A common table's tuple sits in the Redis list, keyed V^code^ids. It refuses both an
        // HBase key and a shard key with 1004.
        final VersionTuple common = new VersionUpdateCheckKey("PT_VO_CATEGORY_MAP", "C01", "M01").getRedisVersionTuples().get(0);
        assertEquals("V^VCM^C01^M01", common.getRedisVersionKey());
        assertRefused(1004, new Callable() { public void call() throws NosqlCacheException { common.getHbaseVersionKey(); } });
        assertRefused(1004, new Callable() { public void call() throws NosqlCacheException { common.getShardKey(); } });

        // A one-character SA_ID still builds a tuple, but that tuple has no shard key. An unknown
        // table name fails in the constructor itself with 1005.
        final VersionTuple shortSa = new VersionUpdateCheckKey("PT_VO_WATCH_HISTORY", "S").getHbaseVersionTuples().get(0);
        assertRefused(1004, new Callable() { public void call() throws NosqlCacheException { shortSa.getShardKey(); } });
        assertRefused(1005, new Callable() { public void call() throws NosqlCacheException { new VersionUpdateCheckKey("NO_TABLE"); } });
    }
}
