/*
 * JUnit tests drive TestRedisHAConnection through writing, reading, overwriting and flagging
 * cached values, raising usage counts, recording statistics keys and maintaining current versions,
 * and they check the host prefix of the last host the connection used. Most tests seed data either
 * inline or through the createCacheValueTest(String) helper, then open a fresh connection, act,
 * and read back. Each test closes its connection in a finally block, and the tests that write also
 * delete their keys there, so no key outlives its test. Two pieces of static state link the tests:
 * TestRedisHAConnection.sQueryCount is zeroed before each test, and the statistics tests replace
 * TestRedisConnection.sBucketList so they inspect only the entries recorded by the update under
 * test. A NosqlCacheException that a test does not expect becomes a failure through
 * assertTrue(false).
 */
package priralio.test.nosqlcache.redis.testcase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.MultiOperationExecutor;
import priralio.test.nosqlcache.redis.stub.TestCommUtil;
import priralio.test.nosqlcache.redis.stub.TestRedisConnection;
import priralio.test.nosqlcache.redis.stub.TestRedisHAConnection;
import priralio.test.nosqlcache.redis.stub.TestValue;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RedisHAConnectionTestCase {

    /**
     * Public and static, so one value is shared by every instance and thread in the JVM. It is
     * true only between before() and after() of a test.
     */
    public static boolean isRunning = false;

    /**
     * Host name prefixes compared with getLastHostName(). Cache reads, writes, usage and
     * availability calls are expected to end on a host starting with SLAVE_PREFIX. Calls to
     * createCurrentVersion, updateCurrentVersion and getCurrentVersion are expected to end on one
     * starting with MASTER_PREFIX.
     */
    private static final String MASTER_PREFIX = "NSQLRM";
    private static final String SLAVE_PREFIX = "NSQLRS";

    @Before
    public void before() {
        // Zeroed here because the field is static and would otherwise carry a count over from
        // whichever test ran before in the same JVM.
        TestRedisHAConnection.sQueryCount = 0;
        isRunning = true;
    }

    @After
    public void after() {
        isRunning = false;
    }

    public void createCacheValueTest(final String keyName) {
        TestRedisHAConnection redisConnection = null;
        try {
            redisConnection = new TestRedisHAConnection();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);

            // A second table is added with addVersionTuple. Every test that compares versions
            // builds the same two-table key, so the serialized bytes from TypeConverter.toBytes
            // can match what was stored.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            redisConnection.updateCacheValue(cv);

        } catch (NosqlCacheException e) {
            // A NosqlCacheException while seeding fails the calling test at this point, before any
            // of the caller's own steps run.
            Assert.assertTrue(false);
        } finally {
            // Only the connection is closed here. The seeded key stays in place for the caller,
            // which deletes it in its own finally block through its resultKey.
            if (null != redisConnection) {
                redisConnection.close();
            }
        }
    }

    @Test
    public void getMaxOverCacheConnectionTest() {

        // Vector is synchronized, so the 60 worker threads can add exceptions to it at the same
        // time without losing entries.
        final List<Exception> exceptions = new Vector<Exception>();

        final long startTime = System.currentTimeMillis();
        final long connectionTimeout = 3000L;
        final long liveTime = 10L;

        // The threads run for as long as the 3000 ms connection timeout. Connections are opened
        // only during the first 2500 ms of that run.
        final long runningTime = connectionTimeout;
        final long toleranceTime = 500L;

        final int numberOfThreads = 60;
        final long succeedCount = TestCommUtil.startMultiThreadsAndWait(runningTime, numberOfThreads, new MultiOperationExecutor() {
            @Override
            public void execute() {
                TestRedisHAConnection redisConnection = null;
                try {
                    // Only open new connections during the first part of the run
                    if (System.currentTimeMillis() - startTime < 2500L) {
                        redisConnection = new TestRedisHAConnection();
                    }

                    // The thread sleeps even when no connection was opened. After the 2500 ms
                    // mark, threads only wait out the last part of the run without taking
                    // connections.
                    Thread.sleep(liveTime);

                } catch (InterruptedException e) {
                    exceptions.add(e);
                } catch (NosqlCacheException e) {
                    exceptions.add(e);
                } finally {
                    // Closing in finally releases each connection after its 10 ms hold, even when
                    // the sleep was interrupted.
                    if (null != redisConnection) {
                        redisConnection.close();
                    }
                }
            }
        });

        System.out.println("transactionCount:" + succeedCount);
        System.out.println("exceptions size:" + exceptions.size());
        // With no exceptions the test passes. Otherwise every collected exception must carry
        // exactly the getConnection timeout message. For example, 59 timeouts pass, but one
        // InterruptedException among them makes result false and fails the test.
        if(0 < exceptions.size()) {
            boolean result = true;
            for(Exception e : exceptions) {
                if(!"[R-2002][Redis connection failed][getConnection TimeOut]".equals(e.getLocalizedMessage())) {
                    result = false;
                }
                System.out.println("Exceptions:" + e.getLocalizedMessage());
            }
            Assert.assertTrue(result);
        }
    }

    /**
     * This round trip is on a single connection. It writes a new CacheValue, reads it back, and
     * compares the payload, usage count, availability flag and serialized version. It also checks
     * the host prefix straight after construction and again at the end.
     */
    @Test
    public void createCacheValueTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "createCacheValueTest";
        try {
            redisConnection = new TestRedisHAConnection();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            // Captured as soon as the row keys exist, so the finally block can delete the entry
            // even if a later step fails. If an earlier step throws, resultKey stays null and
            // nothing is deleted.
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            // Checked straight after construction, before any cache call, so a change in which
            // host a new connection reports shows up here first.
            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            redisConnection.updateCacheValue(cv);

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);

            // Payload and version are compared on their serialized bytes through
            // TypeConverter.isSameResultSet, not with equals. Both sides must therefore be
            // serialized by TypeConverter.toBytes.
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            // The guard skips cleanup when the test failed before getResultKey ran, so
            // deleteAllKey is never called with a blank key.
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * The key is first seeded with usage 100 and available true. It is then overwritten with
     * available false, usage 101 and version number 10 on every tuple, and all of these must come
     * back on the reread.
     */
    @Test
    public void updateCacheValueTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "updateCacheValueTest";
        try {
            // The helper uses and closes its own connection before this test opens its own, so the
            // seeded entry is reached only through the store.
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101L;
            int version = 10;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            // Every tuple returned by getRedisVersionTuples is set to 10 before the check key is
            // attached to the cache value. The byte comparison later uses this changed key.
            List<VersionTuple> list = vuck.getRedisVersionTuples();
            for (VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            // The CacheValue that was read back is changed and written, not a new one. Any field
            // it carries besides the four set below goes into the update unchanged.
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            resultCache.setAvailiable(false);
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            resultCache.setUsageCount(usageCount);

            redisConnection.updateCacheValue(resultCache);

            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), updatedCache.getCachedInfo()));
            Assert.assertEquals(usageCount, updatedCache.getUsageCount());
            Assert.assertFalse(updatedCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(updatedCache.getCachedVersion())));

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Runs the same create round trip as createCacheValueTest under its own key name, with the
     * same data and host-prefix assertions.
     */
    @Test
    public void createCacheValueSwitchTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "createCacheValueTestSwitch";
        try {
            redisConnection = new TestRedisHAConnection();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            redisConnection.updateCacheValue(cv);

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);

            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Runs the same seed-then-overwrite sequence as updateCacheValueTest under its own key name.
     * It expects available false, usage 101 and the version-10 tuples on reread.
     */
    @Test
    public void updateCacheValueSwitchTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "updateCacheValueSwitchTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101L;
            int version = 10;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            List<VersionTuple> list = vuck.getRedisVersionTuples();
            for (VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            resultCache.setAvailiable(false);
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            resultCache.setUsageCount(usageCount);

            redisConnection.updateCacheValue(resultCache);

            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), updatedCache.getCachedInfo()));
            Assert.assertEquals(usageCount, updatedCache.getUsageCount());
            Assert.assertFalse(updatedCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(updatedCache.getCachedVersion())));

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Stores one entry and reads it back on the same connection, checking all four stored fields
     * and the SLAVE_PREFIX host before and after.
     */
    @Test
    public void getCacheValueTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "getCacheValueTest";
        try {
            redisConnection = new TestRedisHAConnection();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            redisConnection.updateCacheValue(cv);

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);

            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Reads a key that no test writes. Because the result is dereferenced without a null check, a
     * miss must return a non-null CacheValue whose isExistInCache() is false. Nothing is written,
     * so there is no resultKey and no key cleanup.
     */
    @Test
    public void getEmptyTest() {
        TestRedisHAConnection redisConnection = null;

        String keyName = "getEmptyTest";
        try {
            redisConnection = new TestRedisHAConnection();


            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            
            Assert.assertFalse(resultCache.isExistInCache());
            
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    /**
     * Two connections are used. The one that wrote the value is expected to miss on its next read,
     * while a second connection opened afterwards must find the full entry.
     */
    @Test
    public void getCacheValueSwitchTest() {
        TestRedisHAConnection redisConnection = null;
        TestRedisHAConnection redisConnection1 = null;

        String resultKey = null;

        String keyName = "getCacheValueSwitchTest";
        try {
            redisConnection = new TestRedisHAConnection();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            redisConnection.updateCacheValue(cv);

            CacheValue failedCache = redisConnection.getCacheValue(rowKeys);
            // The read right after the write, on the same connection, is expected to report that
            // the entry does not exist.
            Assert.assertFalse(failedCache.isExistInCache());

            // A fresh connection opened after the write must return the stored payload, usage 100,
            // available true and the same version bytes, and must end on a SLAVE_PREFIX host.
            redisConnection1 = new TestRedisHAConnection();

            CacheValue resultCache = redisConnection1.getCacheValue(rowKeys);

            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));

            Assert.assertTrue(redisConnection1.getLastHostName().startsWith(SLAVE_PREFIX));

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            // Both connections are closed independently, so a failure after only the first one was
            // opened still releases it.
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (null != redisConnection1) {
                redisConnection1.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }
    /**
     * The helper seeds the entry with usage 100. The test checks 100 on the first read, calls
     * increaseUsageCount once, and expects 100 + 1 = 101 on the reread.
     */
    @Test
    public void increaseUsageCountTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "increaseUsageCountTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertEquals(usageCount, resultCache.getUsageCount());

            // increaseUsageCount receives the CacheValue that was just read, and the effect is
            // checked through a second getCacheValue, not on this object.
            redisConnection.increaseUsageCount(resultCache);

            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertEquals(usageCount + 1L, updatedCache.getUsageCount());

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Repeats the usage-count check under its own key name: 100 after seeding, then 101 after one
     * increaseUsageCount, with the SLAVE_PREFIX host at both ends.
     */
    @Test
    public void increaseUsageCountSwitchTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "increaseUsageCountSwitchTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertEquals(usageCount, resultCache.getUsageCount());

            redisConnection.increaseUsageCount(resultCache);

            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertEquals(usageCount + 1L, updatedCache.getUsageCount());

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * markUnavaliable is expected to do two things: clear the flag on the object passed in, and
     * store that change so a fresh read also returns false.
     */
    @Test
    public void markUnavaliableTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "markUnavaliableTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertTrue(resultCache.isAvailiable());
            redisConnection.markUnavaliable(resultCache);
            // This checks the object in memory right after the call, before any reread.
            Assert.assertFalse(resultCache.isAvailiable());

            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertFalse(updatedCache.isAvailiable());

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Calls markUnavaliable for a key that was never written, and expects it to be rejected with
     * InvalidParameterException.
     */
    @Test
    public void markUnavaliableNoDataTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "markUnavaliableNoDataTest";
        try {
            redisConnection = new TestRedisHAConnection();

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);

            // The key has no stored entry, so this call must throw. If it returns,
            // assertTrue(false) throws an AssertionError, which is an Error, so neither catch
            // below intercepts it and the test fails.
            redisConnection.markUnavaliable(cv);

            Assert.assertTrue(false);
            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

        } catch (InvalidParameterException ipe) {
            Assert.assertTrue(true);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Same flow as markUnavaliableTest, but after the call it checks only the stored entry through
     * a reread, not the object that was passed in.
     */
    @Test
    public void markUnavaliableSwitchTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "markUnavaliableSwitchTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertTrue(resultCache.isAvailiable());
            redisConnection.markUnavaliable(resultCache);

            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            Assert.assertFalse(updatedCache.isAvailiable());

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * For a first write of a key, the test expects statistics entries whose second ^-separated
     * field is BIR. Each recorded key must exist on the slave connection and read back as "1".
     */
    @Test
    public void updateStatsticBirthTest() {
        TestRedisHAConnection redisConnection = null;
        // Replaced before the connection is opened, so the list starts empty and holds only
        // entries from this test.
        TestRedisConnection.sBucketList = new ArrayList<Map<String,String>>();
        String resultKey = null;

        String keyName = "updateStatsticBirthTest";
        try {
            redisConnection = new TestRedisHAConnection();

            // Various Querykey delete.
            TestCommUtil.deleteAllKey("B^BIR*");

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100L;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            // The object returned for the miss is filled in and written directly, so the update is
            // the first write of this key. Its availability flag is left as returned by the read.
            CacheValue cv = redisConnection.getCacheValue(rowKeys);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            redisConnection.updateCacheValue(cv);

            // At least one entry must have been recorded. With an empty list, the loops below
            // would pass without checking anything.
            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());

            for(Map<String,String> map : TestRedisConnection.sBucketList)
            {
                for(Map.Entry<String,String> entry : map.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    // split takes a regular expression and ^ is an anchor there, so it is escaped.
                    // A key such as B^BIR^x splits into B, BIR and x, giving data[1] = BIR.
                    String[] data = key.split("\\^");

                    Assert.assertEquals("BIR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection.slaveConnection, key));
                    // getData is given the recorded key and its map value, and must return "1"
                    // through the slave connection, because this update is the only one counted.
                    Assert.assertEquals("1", TestCommUtil.getData(redisConnection.slaveConnection, key, value));
                }

            }

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            // Runs even on failure, so BIR statistics keys from this test do not change the counts
            // of the next statistics test.
            TestCommUtil.deleteAllKey("B^BIR*");
        }
    }

    /**
     * Seeds the key first, then deletes any BIR and RFR statistics keys, including those left by
     * the seeding write. The overwrite of the existing entry must then record only RFR entries,
     * each reading "1".
     */
    @Test
    public void updateStatsticRefreshTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "updateStatsticRefreshTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            // Various Querykey delete.
            TestCommUtil.deleteAllKey("B^BIR*");
            TestCommUtil.deleteAllKey("B^RFR*");

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101L;
            int version = 10;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            List<VersionTuple> list = vuck.getRedisVersionTuples();
            for (VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            resultCache.setAvailiable(false);
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            resultCache.setUsageCount(usageCount);

            // Replaced immediately before the update, so entries recorded by the seeding write and
            // the read are left out of the check.
            TestRedisConnection.sBucketList = new ArrayList<Map<String,String>>();
            redisConnection.updateCacheValue(resultCache);

            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());

            for(Map<String,String> map : TestRedisConnection.sBucketList)
            {
                for(Map.Entry<String,String> entry : map.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    String[] data = key.split("\\^");

                    Assert.assertEquals("RFR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection.slaveConnection, key));
                    Assert.assertEquals("1", TestCommUtil.getData(redisConnection.slaveConnection, key, value));
                }

            }

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            TestCommUtil.deleteAllKey("B^BIR*");
            TestCommUtil.deleteAllKey("B^RFR*");
        }
    }

    /**
     * Writes the same entry twice. After the first update each recorded RFR key reads "1", and
     * after the second it reads "2".
     */
    @Test
    public void updateStatsticRefreshIncreaseTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        String keyName = "updateStatsticRefreshIncreaseTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            // Various Querykey delete.
            TestCommUtil.deleteAllKey("B^BIR*");
            TestCommUtil.deleteAllKey("B^RFR*");

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101L;
            int version = 10;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            List<VersionTuple> list = vuck.getRedisVersionTuples();
            for (VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            resultCache.setAvailiable(false);
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            resultCache.setUsageCount(usageCount);

            TestRedisConnection.sBucketList = new ArrayList<Map<String,String>>();
            redisConnection.updateCacheValue(resultCache);

            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());

            // Check : RFR 1
            for(Map<String,String> map : TestRedisConnection.sBucketList)
            {
                for(Map.Entry<String,String> entry : map.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    String[] data = key.split("\\^");

                    Assert.assertEquals("RFR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection.slaveConnection, key));
                    Assert.assertEquals("1", TestCommUtil.getData(redisConnection.slaveConnection, key, value));
                }

            }
            // Reset again so the second check sees only the second update's entries. The stored
            // values for those keys must have risen from 1 to 2.
            TestRedisConnection.sBucketList = new ArrayList<Map<String,String>>();
            // The same resultCache object is written a second time without changes.
            redisConnection.updateCacheValue(resultCache);

            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());

            // Check : RFR 2
            for(Map<String,String> map : TestRedisConnection.sBucketList)
            {
                for(Map.Entry<String,String> entry : map.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    String[] data = key.split("\\^");

                    Assert.assertEquals("RFR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection.slaveConnection, key));
                    Assert.assertEquals("2", TestCommUtil.getData(redisConnection.slaveConnection, key, value));
                }

            }
            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            TestCommUtil.deleteAllKey("B^BIR*");
            TestCommUtil.deleteAllKey("B^RFR*");
        }
    }

    /**
     * close() must null out the public slaveConnection field. No key is written, so the test has
     * no finally cleanup.
     */
    @Test
    public void closeTest() {
        try {
            TestRedisHAConnection redisConnection = new TestRedisHAConnection();
            Assert.assertNotNull(redisConnection.slaveConnection);
            redisConnection.close();
            Assert.assertNull(redisConnection.slaveConnection);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        }
    }

    /**
     * Reads the version key of the seeded entry, calls updateCurrentVersion on it five times, and
     * expects getCurrentVersion to report 5 for every tuple.
     */
    @Test
    public void updateCurrentVersionTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        VersionUpdateCheckKey cachedVersion = null;

        String keyName = "updateCurrentVersionTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();


            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            // The version read back from the seeded entry serves both as the key for the
            // current-version calls and as the input to the cleanup in finally.
            cachedVersion = resultCache.getCachedVersion();

            // The expected value of 5 below is tied to these five calls. Adding or removing a call
            // changes the number the assertion must use.
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);

            VersionUpdateCheckKey updatedVersion = redisConnection.getCurrentVersion(cachedVersion);

            List<VersionTuple> list = updatedVersion.getRedisVersionTuples();
            for(VersionTuple tuple : list)
            {
                Assert.assertEquals(5L, tuple.getVersionNumber());
            }

            // These calls are expected to leave a MASTER_PREFIX host as the last one used, unlike
            // the cache reads checked earlier in the test.
            Assert.assertTrue(redisConnection.getLastHostName().startsWith(MASTER_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            // Current versions are removed separately from the result key, and only if the version
            // was read before a failure.
            if(null != cachedVersion)
            {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }

    /**
     * Sets every tuple of the seeded version key to VersionTuple.UNAUTHROIZED_VALUE, calls
     * createCurrentVersion, and expects getCurrentVersion to return 1 for each tuple.
     */
    @Test
    public void createCurrentVersionTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        VersionUpdateCheckKey cachedVersion = null;

        String keyName = "createCurrentVersionTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            long version = VersionTuple.UNAUTHROIZED_VALUE;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();
            // The tuples are changed in place on the key taken from the stored entry, so the same
            // object is passed to createCurrentVersion and later to the cleanup.
            List<VersionTuple> list = cachedVersion.getRedisVersionTuples();
            for (VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            redisConnection.createCurrentVersion(cachedVersion);
            VersionUpdateCheckKey updatedVersion = redisConnection.getCurrentVersion(cachedVersion);

            list = updatedVersion.getRedisVersionTuples();
            for(VersionTuple tuple : list)
            {
                Assert.assertEquals(1L, tuple.getVersionNumber());
            }

            // As with updateCurrentVersion, the last host used after these version calls must
            // carry MASTER_PREFIX.
            Assert.assertTrue(redisConnection.getLastHostName().startsWith(MASTER_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if(null != cachedVersion)
            {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }

    /**
     * Repeats updateCurrentVersionTest under its own key name: five updateCurrentVersion calls,
     * then 5 expected on every tuple and a MASTER_PREFIX host.
     */
    @Test
    public void updateCurrentVersionSwitchTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        VersionUpdateCheckKey cachedVersion = null;

        String keyName = "updateCurrentVersionSwitchTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();


            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();

            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);

            VersionUpdateCheckKey updatedVersion = redisConnection.getCurrentVersion(cachedVersion);
            List<VersionTuple> list = updatedVersion.getRedisVersionTuples();
            for(VersionTuple tuple : list)
            {
                Assert.assertEquals(5L, tuple.getVersionNumber());
            }

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(MASTER_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if(null != cachedVersion)
            {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }

    /**
     * Repeats createCurrentVersionTest under its own key name. It uses tuples set to
     * UNAUTHROIZED_VALUE, expects 1 per tuple after createCurrentVersion, and ends on a
     * MASTER_PREFIX host.
     */
    @Test
    public void createCurrentVersionSwitchTest() {
        TestRedisHAConnection redisConnection = null;
        String resultKey = null;

        VersionUpdateCheckKey cachedVersion = null;

        String keyName = "createCurrentVersionSwitchTest";
        try {
            createCacheValueTest(keyName);
            redisConnection = new TestRedisHAConnection();

            long version = VersionTuple.UNAUTHROIZED_VALUE;

            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            resultKey = rowKeys.getResultKey();

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(SLAVE_PREFIX));

            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();

            List<VersionTuple> list = cachedVersion.getRedisVersionTuples();
            for (VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            redisConnection.createCurrentVersion(cachedVersion);
            VersionUpdateCheckKey updatedVersion = redisConnection.getCurrentVersion(cachedVersion);

            list = updatedVersion.getRedisVersionTuples();
            for(VersionTuple tuple : list)
            {
                Assert.assertEquals(1L, tuple.getVersionNumber());
            }

            Assert.assertTrue(redisConnection.getLastHostName().startsWith(MASTER_PREFIX));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisConnection) {
                redisConnection.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if(null != cachedVersion)
            {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }
}
