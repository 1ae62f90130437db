/*
 * Exercises an HBase-backed cache connection end to end: it stores serialized result sets under
 * row keys, reads them back, bumps usage counters, marks entries unavailable, reads and increments
 * per-table version numbers, and updates statistics counters. Helper methods build a fixed row key
 * with two row-key parts, a version key over two table names, and serialized lists of a small test
 * class, and createCacheValue writes one cache entry through its own separate connection. Each
 * test takes a connection from HBaseConnectionPool's factory, works through it and closes it in a
 * finally block. Several tests share fixed sqlIds, so entries written by one test stay visible to
 * others, while tests that need a row that does not exist yet use a timestamped sqlId.
 */
package priralio.test.nosqlcache.hbase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import priralio.nosqlcache.CacheConnection;
import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseConnection;
import priralio.nosqlcache.hbase.HBaseConnectionPool;
import priralio.nosqlcache.hbase.HBaseHAConnection;
import priralio.nosqlcache.stat.CacheStatBucketRowPair;
import priralio.nosqlcache.stat.CacheStatType;
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.hbase.stub.TestHBaseConnection;

import org.junit.Assert;
import org.junit.Test;

public class HbaseConnectionTest {
    /**
     * Formats the current time to the second for getDifferentSqlId; it is static state shared by
     * every test in the class.
     */
    static SimpleDateFormat STANDARD_DATE_FORMAT = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    /**
     * Builds a sqlId that differs from the fixed ids used here by putting a fourteen-digit
     * timestamp between the fixed prefix and the "_0001" suffix. Two calls within the same second
     * return the same id, so callers cannot use it to get two distinct rows in quick succession.
     */
    private static String getDifferentSqlId() {
        return "TestCase_getHbase001_" + STANDARD_DATE_FORMAT.format(new Date())
                + "_0001";
    }

    /**
     * Payload element for the cached result sets: the result-set helpers put instances of it in a
     * list and serialize that list with TypeConverter.toBytes, and testHbaseGetResultSetTest turns
     * the stored bytes back into a list with TypeConverter.toList.
     */
    static class TestClass {
        public String abc = "abc";
        public long longValue = 10593L;
    }

    /**
     * Size of the default result set; getOtherResultSet uses this plus 10, so the two payloads
     * hold 10 and 20 elements and differ in length.
     */
    private static int RESULTSET_COUNT = 10;

    /**
     * Each call serializes a new list of RESULTSET_COUNT identical objects into a new byte array,
     * so tests compare stored payloads with TypeConverter.isSameResultSet rather than by array
     * identity.
     */
    private byte[] getDefaultResultSet() {
        List<TestClass> list = new ArrayList<TestClass>();
        for (int cnt = 0; cnt < RESULTSET_COUNT; cnt++) {
            list.add(new TestClass());
        }
        return TypeConverter.toBytes(list);
    }

    /**
     * Same as the default payload but with 20 elements, used as replacement content so that a
     * value after an update can be told apart from the one written first.
     */
    private byte[] getOtherResultSet() {
        List<TestClass> list = new ArrayList<TestClass>();
        for (int cnt = 0; cnt < RESULTSET_COUNT + 10; cnt++) {
            list.add(new TestClass());
        }
        return TypeConverter.toBytes(list);
    }

    /**
     * Row key used by every test: sqlId, saId and stbMac plus the two row-key parts "111" and
     * "222", which are always added, so two calls with the same arguments describe the same cache
     * row.
     */
    private RowKeyList getDefaultRowKey(String sqlId, String saId, String stbMac) {
        RowKeyList resultKey = new RowKeyList();
        resultKey.setSqlId(sqlId);
        resultKey.setSaId(saId);
        resultKey.setStbMac(stbMac);
        resultKey.addRowKeys("111", "222");
        return resultKey;
    }

    /**
     * Version key over the two table names the tests treat as known, both tuples carrying the same
     * saId; tests that swap in "PT_VO_WATCH_TEST" instead expect InvalidParameterException.
     */
    private VersionUpdateCheckKey getDefaultVersionKey(String saId)
            throws NosqlCacheException {
        VersionUpdateCheckKey versionKey = new VersionUpdateCheckKey();
        versionKey.addVersionTuple("PT_VO_WATCH_HISTORY", saId);
        versionKey.addVersionTuple("PT_VO_BUY_DETAIL_FVOD", saId);
        return versionKey;
    }

    /**
     * Writes one cache entry for the given ids through its own HBaseHAConnection, separate from
     * the caller's connection, so the caller sees the entry only by reading it from the store. The
     * version key is filled from the store before it is attached as the cached version, and the
     * entry is written as available, not in cache, with usage count 0 and the 10-element payload.
     */
    private void createCacheValue(String sqlId, String saId, String stbMac) {
        HBaseHAConnection connection = null;
        try {
            // Points the pool at the TestHBaseConnection stub class; this is a static setting,
            // made before the HA connection below is constructed.
            HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
            connection = new HBaseHAConnection();
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            // The redis-key flag is the negation of hasPersonalTable; tests that later read
            // entries written here set the flag the same way on their own row keys.
            resultKey.setRedisKey(!versionKey.hasPersonalTable);
            connection.getCurrentVersion(versionKey);
            CacheValue newValue = new CacheValue(resultKey);
            newValue.setCachedVersion(versionKey);
            newValue.setAvailiable(true);
            newValue.setExistInCache(false);
            newValue.setUsageCount(0);
            newValue.setCachedInfo(getDefaultResultSet());
            connection.updateCacheValue(newValue);
        } catch (Exception e) {
            // Any exception during setup fails the calling test here, without printing the
            // exception.
            Assert.assertEquals(true, false);
        } finally {
            // connection is still null if the constructor threw, in which case close is skipped.
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Reads the 0010 sqlId, which no test here writes, and expects a returned value marked as not
     * in cache; since the value is dereferenced, a miss has to come back as an object rather than
     * as null or an exception.
     */
    @Test
    public void testHbaseEmptyResultSetTest() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0010";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            resultKey.setRedisKey(!versionKey.hasPersonalTable);
            CacheValue value = connection.getCacheValue(resultKey);
            // Prints a test-case label and both keys for manual inspection; only the assertion
            // below decides the outcome.
            System.out.println("UT-NSC-002.01");
            System.out.println("------ ROW -------\n" + resultKey);
            System.out.println("------ VERSION -------\n" + versionKey);
            // Assert failures throw AssertionError, an Error rather than an Exception, so the
            // catch blocks in these tests never swallow a failed assertion; they only turn
            // unexpected exceptions into failures after printing the stack trace.
            Assert.assertEquals(false, value.isExistInCache());
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            // connection stays null when getConnection threw, so close runs only on a connection
            // that was actually obtained.
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Round trip: writes the default payload under the fixed 0001 sqlId through createCacheValue,
     * then reads it back through this test's own connection. Because the sqlId is fixed, each run
     * overwrites the same row.
     */
    @Test
    public void testHbaseGetResultSetTest() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0001";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            resultKey.setRedisKey(!versionKey.hasPersonalTable);

            createCacheValue(sqlId, saId, stbMac);
            // Fills versionKey from the store after the write; the key is not passed to
            // getCacheValue below.
            connection.getCurrentVersion(versionKey);

            CacheValue newValue = connection.getCacheValue(resultKey);
            List<TestClass> resultList = TypeConverter.toList(newValue
                    .getCachedInfo());
            Assert.assertTrue(TypeConverter.isSameResultSet(
                    newValue.getCachedInfo(), getDefaultResultSet()));
            // Confirms the payload deserializes into exactly RESULTSET_COUNT elements, in addition
            // to the isSameResultSet comparison above.
            Assert.assertTrue(resultList.size() == RESULTSET_COUNT);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Expects getCurrentVersion to reject a version key that names a table outside the two known
     * ones.
     */
    @Test
    public void testHbaseGetVersionKeyAbnormalKey() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0001";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = new VersionUpdateCheckKey();
            versionKey.addVersionTuple("PT_VO_WATCH_TEST", saId);
            versionKey.addVersionTuple("PT_VO_BUY_DETAIL_FVOD", saId);
            resultKey.setRedisKey(!versionKey.hasPersonalTable);
            connection.getCurrentVersion(versionKey);
            // Reached only if nothing was thrown; the AssertionError raised here is not caught by
            // the Exception handler below, so the test fails.
            Assert.assertTrue(false);
        } catch (InvalidParameterException ipe) {
            // InvalidParameterException is the passing outcome; any other exception fails the
            // test.
            Assert.assertTrue(true);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Builds the same two known tables inline that getDefaultVersionKey uses; the test passes as
     * long as reading the current versions throws nothing.
     */
    @Test
    public void testHbaseGetVersionKey() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0001";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = new VersionUpdateCheckKey();
            versionKey.addVersionTuple("PT_VO_WATCH_HISTORY", saId);
            versionKey.addVersionTuple("PT_VO_BUY_DETAIL_FVOD", saId);
            resultKey.setRedisKey(!versionKey.hasPersonalTable);
            connection.getCurrentVersion(versionKey);
            // Prints the version key after getCurrentVersion has filled it from the store.
            System.out.println(versionKey);
            Assert.assertTrue(true);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Writes an entry with usage count 0 under the 0002 sqlId, increments it ten times and
     * re-reads it, so the stored count must be exactly 10. The test relies on updateCacheValue
     * storing the count of 0, since testHbaseIncreaseCountImmediately writes and increments the
     * same row.
     */
    @Test
    public void testHbaseIncreaseCount() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0002";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
            CacheValue newValue = new CacheValue(rowKeys);
            newValue.setAvailiable(true);
            newValue.setCachedVersion(versionKey);
            newValue.setCachedInfo(getDefaultResultSet());
            newValue.setUsageCount(0);
            newValue.setExistInCache(true);
            connection.updateCacheValue(newValue);
            connection.getCurrentVersion(versionKey);

            CacheValue cachedValue = connection.getCacheValue(rowKeys);
            // Each call is a separate increment on the stored entry; reading back 10 shows that
            // none of the ten was lost.
            for (int cnt = 0; cnt < 10; cnt++) {
                connection.increaseUsageCount(cachedValue);
            }
            cachedValue = connection.getCacheValue(rowKeys);
            Assert.assertTrue(cachedValue.getUsageCount() == 10);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Same write as testHbaseIncreaseCount, but checks the passed-in object instead of re-reading:
     * after one increaseUsageCount call its in-memory count must go from 0 to 1, so the method has
     * to update the CacheValue it is given.
     */
    @Test
    public void testHbaseIncreaseCountImmediately() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0002";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
            CacheValue newValue = new CacheValue(rowKeys);
            newValue.setAvailiable(true);
            newValue.setCachedVersion(versionKey);
            newValue.setCachedInfo(getDefaultResultSet());
            newValue.setUsageCount(0);
            newValue.setExistInCache(true);
            connection.updateCacheValue(newValue);
            connection.getCurrentVersion(versionKey);

            connection.increaseUsageCount(newValue);
            Assert.assertTrue(newValue.getUsageCount() == 1);
            System.out.println("-- increase test --\n" + newValue);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Calls markUnavaliable on an entry that is not in cache and expects
     * InvalidParameterException. The 0020 sqlId is written by no test here, and the assertion
     * before the call checks that the read really missed.
     */
    @Test
    public void testHbaseMarkUnavaliableAbnormalKey() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0020";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            getDefaultVersionKey(saId);
            RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
            CacheValue cachedValue = connection.getCacheValue(rowKeys);
            Assert.assertTrue(!cachedValue.isExistInCache());
            connection.markUnavaliable(cachedValue);
            Assert.assertTrue(false);
        } catch (InvalidParameterException ipe) {
            Assert.assertTrue(true);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Uses a timestamped sqlId so that the entry is freshly created, then checks that
     * markUnavaliable turns a stored available entry into one that reads back as unavailable.
     */
    @Test
    public void testHbaseMarkUnavaliable() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = getDifferentSqlId();
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
            rowKeys.setRedisKey(!versionKey.hasPersonalTable);

            createCacheValue(sqlId, saId, stbMac);

            CacheValue cachedValue = connection.getCacheValue(rowKeys);
            // createCacheValue writes existInCache as false, yet the test expects the read to
            // report true, so this flag on a read is expected to reflect whether the store found
            // the row; both flags must be true so that the later check shows a change made by
            // markUnavaliable.
            Assert.assertTrue(cachedValue.isAvailiable() && cachedValue.isExistInCache());
            connection.markUnavaliable(cachedValue);
            CacheValue newValue = connection.getCacheValue(rowKeys);
            Assert.assertTrue(!newValue.isAvailiable());
        } catch (InvalidParameterException ipe) {
            ipe.printStackTrace();
            Assert.assertTrue(false);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Writes an entry under a fresh sqlId and checks that the read reports it available, not
     * corrupted, not dirty, in cache, and holding the default payload.
     */
    @Test
    public void testUpdateCacheValueForCreation() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = getDifferentSqlId();
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            resultKey.setRedisKey(!versionKey.hasPersonalTable);
            connection.getCurrentVersion(versionKey);

            createCacheValue(sqlId, saId, stbMac);
            CacheValue cachedResult = null;
            // Assertion failures pass straight through this inner catch; only a
            // NosqlCacheException reaches it. If getCacheValue itself throws, cachedResult is
            // still null and the exception goes to the outer handler.
            try {
                cachedResult = connection.getCacheValue(resultKey);
                Assert.assertTrue(cachedResult.isAvailiable());
                Assert.assertTrue(!cachedResult.isCurrupted());
                Assert.assertTrue(!cachedResult.isDirty());
                Assert.assertTrue(cachedResult.isExistInCache());
                Assert.assertTrue(TypeConverter.isSameResultSet(
                        cachedResult.getCachedInfo(), getDefaultResultSet()));
            } catch (NosqlCacheException nce) {
                // recreate the cached value when the stored one is corrupted; any other failure
                // fails the test
                if (cachedResult != null && cachedResult.isCurrupted()) {
                    // After recreating the entry, the test ends without reading it again.
                    createCacheValue(sqlId, saId, stbMac);
                } else {
                    throw nce;
                }
            }
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Create-then-overwrite: the entry is written with 10 elements, read back and checked, then
     * given the 20-element payload and written again; the re-read must hold the new payload with
     * every status flag unchanged.
     */
    @Test
    public void testUpdateCacheValueForUpdate() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = getDifferentSqlId();
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            resultKey.setRedisKey(!versionKey.hasPersonalTable);
            connection.getCurrentVersion(versionKey);

            createCacheValue(sqlId, saId, stbMac);
            CacheValue cachedResult = connection.getCacheValue(resultKey);
            Assert.assertTrue(cachedResult.isAvailiable());
            Assert.assertTrue(!cachedResult.isCurrupted());
            Assert.assertTrue(!cachedResult.isDirty());
            Assert.assertTrue(cachedResult.isExistInCache());
            Assert.assertTrue(TypeConverter.isSameResultSet(
                    cachedResult.getCachedInfo(), getDefaultResultSet()));

            // The same object read above is written back with only its payload replaced.
            cachedResult.setCachedInfo(getOtherResultSet());
            connection.updateCacheValue(cachedResult);

            CacheValue updatedResult = connection.getCacheValue(resultKey);
            Assert.assertTrue(updatedResult.isAvailiable());
            Assert.assertTrue(!updatedResult.isCurrupted());
            Assert.assertTrue(!updatedResult.isDirty());
            Assert.assertTrue(updatedResult.isExistInCache());
            Assert.assertTrue(TypeConverter.isSameResultSet(
                    updatedResult.getCachedInfo(), getOtherResultSet()));
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Updates the fixed 0001 row without creating it first, so its starting state is whatever
     * earlier runs or tests left there. Availability is forced to true before writing, and the
     * re-read must show the 20-element payload; a null from getCacheValue would raise
     * NullPointerException, which the generic catch turns into a failure.
     */
    @Test
    public void testUpdateCacheValueForUpdateInAbnormalCase() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0001";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            resultKey.setRedisKey(!versionKey.hasPersonalTable);
            connection.getCurrentVersion(versionKey);

            CacheValue cachedResult = connection.getCacheValue(resultKey);
            // Prints the entry as found, before any change is made to it.
            System.out.println(cachedResult);
            cachedResult.setAvailiable(true);
            cachedResult.setCachedInfo(getOtherResultSet());
            connection.updateCacheValue(cachedResult);

            CacheValue updatedResult = connection.getCacheValue(resultKey);
            Assert.assertTrue(updatedResult.isAvailiable());
            Assert.assertTrue(!updatedResult.isCurrupted());
            Assert.assertTrue(!updatedResult.isDirty());
            Assert.assertTrue(updatedResult.isExistInCache());
            Assert.assertTrue(TypeConverter.isSameResultSet(
                    updatedResult.getCachedInfo(), getOtherResultSet()));
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * 알 수 없는 테이블이 포함된 버젼정보는 InvalidParameterException 이 발생해야 한다.
     */
    @Test
    public void testHbaseUpdateVersionWithInvalidParameter() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String saId = "M01000001234";
            VersionUpdateCheckKey versionKey = new VersionUpdateCheckKey();
            versionKey.addVersionTuple("PT_VO_WATCH_TEST", saId);
            versionKey.addVersionTuple("PT_VO_BUY_DETAIL_FVOD", saId);
            // Either getCurrentVersion or updateCurrentVersion may be the call that throws; the
            // test does not tell the two apart.
            connection.getCurrentVersion(versionKey);
            connection.updateCurrentVersion(versionKey);

            VersionUpdateCheckKey newVersions = getDefaultVersionKey(saId);
            connection.getCurrentVersion(newVersions);
            // Getting here means no call rejected the key, and the AssertionError raised here
            // fails the test.
            Assert.assertTrue(false);
            for (VersionTuple version : versionKey.getHbaseVersionTuples()) {
                boolean exist = false;
                for (VersionTuple newVersion : newVersions
                        .getHbaseVersionTuples()) {
                    if (version.hasSameIdentifier(newVersion)) {
                        Assert.assertTrue(version.getVersionNumber() + 1 == newVersion
                                .getVersionNumber());
                        exist = true;
                        break;
                    }
                }
                Assert.assertTrue(exist);
            }
        } catch (InvalidParameterException ipe) {
            Assert.assertTrue(true);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Reads both table versions, increments them, then reads them into a fresh key; every tuple in
     * the first key must find a tuple with the same identifier in the second whose version is
     * exactly one higher, so a stored version of 7 must read back as 8.
     */
    @Test
    public void testHbaseUpdateVersionKeyTest() {
        CacheConnection connection = null;
        try {
            connection = HBaseConnectionPool.getConnectionFactory()
                    .getConnection();
            String saId = "M01000001234";
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            connection.getCurrentVersion(versionKey);
            // The comparison below needs versionKey to still hold the numbers read before this
            // call.
            connection.updateCurrentVersion(versionKey);

            VersionUpdateCheckKey newVersions = getDefaultVersionKey(saId);
            connection.getCurrentVersion(newVersions);
            // exist catches a tuple missing from the re-read key: if no identifier matches, the
            // inner loop ends with exist false and the assertion fails.
            for (VersionTuple version : versionKey.getHbaseVersionTuples()) {
                boolean exist = false;
                for (VersionTuple newVersion : newVersions
                        .getHbaseVersionTuples()) {
                    if (version.hasSameIdentifier(newVersion)) {
                        Assert.assertTrue(version.getVersionNumber() + 1 == newVersion
                                .getVersionNumber());
                        exist = true;
                        break;
                    }
                }
                Assert.assertTrue(exist);
            }
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * String 타입으로 저장된 버젼정보를 읽는다.
     */
    @Test
    public void testHbaseUpdateVersionWithStringTypeTest() {
        HBaseConnection connection = null;
        try {
            // The cast exposes getCurrentVersionFromStringType on the concrete class; if the
            // factory returned another implementation, the ClassCastException would be caught
            // below and fail the test.
            connection = (HBaseConnection) HBaseConnectionPool
                    .getConnectionFactory().getConnection();
            String saId = "M01000001234";
            VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
            // Passes only if the read throws nothing; the filled key is printed for inspection and
            // no value is asserted.
            connection.getCurrentVersionFromStringType(versionKey, 2);
            System.out.println("----- current stored version ------");
            System.out.println(versionKey);
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * 통계 갱신 후 같은 row 의 count 가 1 증가해야 한다.
     */
    @Test
    public void testHbaseUpdateStatstics() {
        HBaseConnection connection = null;
        try {
            connection = (HBaseConnection) HBaseConnectionPool
                    .getConnectionFactory().getConnection();
            String sqlId = "TestCase_getHbase001_20150316_0002";
            String saId = "M01000001234";
            String stbMac = "00aa.bbcc.0001";
            RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
            // The redis-key flag is set to false directly here instead of being derived from a
            // version key, so the statistics are read and updated for the row key with the flag
            // off.
            resultKey.setRedisKey(false);
            List<CacheStatBucketRowPair> oldStats = connection.getStatstic(CacheStatType.BIRTH, resultKey);

            connection.updateStatstic(CacheStatType.BIRTH, resultKey);
            List<CacheStatBucketRowPair> newStats = connection.getStatstic(CacheStatType.BIRTH, resultKey);

            // Pairs old and new rows by row key and checks that each matched count grew by exactly
            // one, so a BIRTH count of 3 before must be 4 after. Rows present in only one list are
            // printed but not checked, and an empty old list means no assertion runs.
            for (CacheStatBucketRowPair oldStat : oldStats) {
                System.out.println("old stat: rowKey [" + oldStat.getRowKey() + "] count[" + oldStat.getCount() + "]");
                for (CacheStatBucketRowPair newStat : newStats) {
                    System.out.println("new stat: rowKey [" + newStat.getRowKey() + "] count[" + newStat.getCount() + "]");
                    if (oldStat.getRowKey().equals(newStat.getRowKey())) {
                        Assert.assertEquals(oldStat.getCount() + 1, newStat.getCount());
                    }
                }
            }
        } catch (NosqlCacheException nsce) {
            nsce.printStackTrace();
            Assert.assertTrue(false);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

}
