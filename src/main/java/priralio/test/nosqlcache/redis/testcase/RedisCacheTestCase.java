/*
 * Runs JUnit tests against a stub Redis cache, TestRedisCache, covering connection setup and
 * teardown, storing and reading cache values, usage counters, availability flags and per-table
 * version counters. Most tests first store a known value, either inline or through the helper
 * createCacheValueTest, then act on it through a fresh cache instance and check the read-back
 * fields. Each "Blocking" variant sets the static TestRedisCache.isRedisBlocking flag before the
 * call under test and passes only if a NosqlCacheException comes out. Every test closes its cache
 * and, where it wrote data or versions, deletes them through TestCommUtil in a finally block, so
 * that runs start from an empty store.
 */
package priralio.test.nosqlcache.redis.testcase;

import java.util.List;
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
import priralio.test.nosqlcache.redis.stub.TestRedisCache;
import priralio.test.nosqlcache.redis.stub.TestValue;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test uses its own key name, so tests that write data never share a Redis entry, and cleanup
 * of one test cannot remove another test's data.
 */
public class RedisCacheTestCase {
    /**
     * isRedisBlocking is static and therefore shared by every test in the JVM. The blocking tests
     * set it to true and never reset it themselves, so without this reset every test run after one
     * of them would fail on its first Redis call.
     */
    @Before
    public void before() {
        // Blocking test시 true로 설정되는 플래그를 복원한다.
        TestRedisCache.isRedisBlocking = false;
    }

    /**
     * Shared setup, not itself a test: it stores a value under keyName with usage count 100 and
     * availability true, and many tests rely on exactly these values in their assertions. It
     * leaves the entry in Redis on purpose, and the calling test must delete it through the result
     * key in its own finally block.
     */
    public void createCacheValueTest(String keyName) throws NosqlCacheException {
        TestRedisCache redisCache = null;

        try {
            redisCache = new TestRedisCache();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                // The key name is the only part that differs between tests; the SQL id is the same
                // everywhere, so the result key depends on the name alone.
                rowKeys.addRowKeys(keyName);
            }

            // 버전 리스트 설정.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            {
                // The version key covers two tables, each with the same three key values. The
                // version tests therefore expect every tuple from getRedisVersionTuples to move
                // together.
                vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");
            }

            // 입력할 데이터 셋팅
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true); // 사용가능 설정
            // The cached payload is stored as serialized bytes, so the read-back tests compare
            // bytes through TypeConverter.isSameResultSet rather than comparing TestValue objects.
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            // The value 100 is what increaseUsageCountTest and increaseUsageCountBlockingTest
            // expect to read back before they increment.
            cv.setUsageCount(usageCount);

            // 입력 수행
            redisCache.updateCacheValue(cv);
        } catch (NosqlCacheException e) {
            // The exception is rethrown unchanged, so the calling test's own catch block decides
            // whether a setup failure fails the test.
            throw e;
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                // The finally block closes the connection on both the success path and the
                // exception path, so the helper never leaves a connection open when it returns.
                redisCache.close();
            }
        }
    }
    
    /**
     * Only checks that building a TestRedisCache obtains a connection, exposed as mRedisCon.
     */
    @Test
    public void createCacheTest() {
        TestRedisCache redisCache = null;

        try {
            redisCache = new TestRedisCache();
            Assert.assertNotNull(redisCache.mRedisCon);
        } catch (NosqlCacheException e) {
            // assertTrue(false) is this file's way of failing the test: any NosqlCacheException at
            // this point means the connection could not be opened.
            Assert.assertTrue(false);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
        }
    }
    
    /**
     * Opens and closes cache instances from 60 threads at once for about three seconds. It passes
     * if no exception occurs, or if every exception is the connection-timeout error. Any other
     * exception fails it.
     */
    @Test
    public void getMaxOverCacheConnectionTest() {
        // A Vector is used because its methods are synchronized, and all 60 worker threads add to
        // this list concurrently.
        final List<Exception> exceptions = new Vector<Exception>();
        
        // The start time is captured once, before the threads start, so all threads measure
        // elapsed time from the same origin.
        final long startTime = System.currentTimeMillis();
        // 동시에 60개의 Thread를 호출한다. 단, redis Config는 stub 참조한다.
        final long runningTime = 3000;  // 3초동안 실행
        long toleranceTime = 500;   // 오차 0.5초를 허용
        // Starts 60 threads that keep calling execute until the running time is up, and returns a
        // transaction count that is only printed.
        long transactionCount = TestCommUtil.startMultiThreadsAndWait(runningTime, 60, new MultiOperationExecutor() {
            
            @Override
            public void execute() {
                // Each call opens at most one cache, holds it for about 10 ms while sleeping, and
                // closes it in finally, so each thread holds at most one connection at a time.
                TestRedisCache redisCache = null;

                try {
                    // 2.5초까지만 Redis Cache를 사용한다.
                    if (System.currentTimeMillis() - startTime < runningTime - 500) {
                        // The cutoff is runningTime - 500 = 2500 ms. For example, a call at 2600
                        // ms elapsed skips creation and only sleeps, leaves redisCache null, and
                        // skips close. The last half second therefore opens no connections.
                        redisCache = new TestRedisCache();
                    }
                    // The sleep runs even when no cache was opened, and an interrupt during it is
                    // recorded like a cache error. Under the message check below, that interrupt
                    // counts as a failure.
                    Thread.sleep(10);
                } catch (NosqlCacheException e) {
                    // Exceptions are collected rather than asserted here, because an assertion
                    // error thrown in a worker thread would not fail the JUnit test on the main
                    // thread.
                    exceptions.add(e);
                } catch (InterruptedException e) {
                    exceptions.add(e);
                } finally {
                    if (null != redisCache) {
                        redisCache.close();
                    }
                }
            }
        });
        
        // The printed counts are diagnostics only; nothing is asserted on the transaction count.
        System.out.println("transactionCount:" + transactionCount);

        System.out.println("exceptions size:" + exceptions.size());
        // With no exceptions the test passes without any assertion.
        if (0 < exceptions.size()) {
            boolean result = true;
            for (Exception e : exceptions) {
                // The match is on the exact localized message string. Any other failure, including
                // an InterruptedException, sets the result to false while the loop keeps printing
                // every message.
                if (!"[R-2002][Redis connection failed][getConnection TimeOut]".equals(e.getLocalizedMessage())) {
                    result = false;
                }
                System.out.println("Exceptions:" + e.getLocalizedMessage());
            }

            Assert.assertTrue(result);
        }
    }

    /**
     * Writes a fresh value inline and reads it back, checking the payload bytes, usage count,
     * availability flag and serialized version key.
     */
    @Test
    public void createCacheValueTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "createCacheValueTest";

        try {
            redisCache = new TestRedisCache();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            // The result key is captured before the write, so the finally block can delete the
            // entry even if a later step throws.
            resultKey = rowKeys.getResultKey();

            // 버전 리스트 설정.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            {
                vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");
            }

            // 입력할 데이터 셋팅
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true); // 사용가능 설정
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            // 입력 수행
            redisCache.updateCacheValue(cv);

            // The same RowKeyList serves as the lookup key, so the read targets the entry that was
            // just written.
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);

            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            // Both version keys are serialized before comparison, so the stored version must match
            // the written one field for field as bytes.
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));

        } catch (NosqlCacheException e) {
            // An assertion failure in the try block is an AssertionError, not a
            // NosqlCacheException, so it passes through this catch unchanged while finally still
            // runs the cleanup.
            Assert.assertTrue(false);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
            // The blank check skips cleanup when the failure happened before the result key was
            // computed.
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Sets the blocking flag just before the write, and expects updateCacheValue to throw
     * NosqlCacheException.
     */
    @Test
    public void createCacheValueBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "createCacheValueBlockingTest";

        try {
            redisCache = new TestRedisCache();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 버전 리스트 설정.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            {
                vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");
            }

            // 입력할 데이터 셋팅
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true); // 사용가능 설정
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);

            // 입력 수행
            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            redisCache.updateCacheValue(cv);
            // Reached only if the blocked write returned normally; the AssertionError then escapes
            // the NosqlCacheException catch and fails the test.
            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            // Any NosqlCacheException counts as success; its type and message are not checked.
            Assert.assertTrue(true);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Overwrites the entry made by the helper: usage count from 100 to 101, available from true to
     * false, and every version tuple set to 10. It then reads the entry back and checks all four
     * fields.
     */
    @Test
    public void updateCacheValueTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "updateCacheValueTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            // The helper has already closed its own connection, so the test opens a new one.
            redisCache = new TestRedisCache();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            // 101 and 10 differ from the helper's stored values, so a write that silently did
            // nothing would fail the assertions.
            long usageCount = 101;
            int version = 10;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 버전 리스트 설정.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            {
                vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");
            }
            // Setting every tuple to 10 makes the written version key differ from the one the
            // helper stored.
            List<VersionTuple> list = vuck.getRedisVersionTuples();
            for(VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            // Update할 데이터 가져오기
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);

            // 입력할 데이터 셋팅
            resultCache.setAvailiable(false); // 사용불가 설정
            // The fetched CacheValue is modified and written back, not a new one, so whatever else
            // the read filled in is kept for the update.
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            resultCache.setUsageCount(usageCount);

            // 입력 수행
            redisCache.updateCacheValue(resultCache);
            CacheValue updatedCache = redisCache.getCacheValue(rowKeys);

            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), updatedCache.getCachedInfo()));
            Assert.assertEquals(usageCount, updatedCache.getUsageCount());
            // This assertion checks that the false availability flag was written and not just held
            // in memory.
            Assert.assertFalse(updatedCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(updatedCache.getCachedVersion())));

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Same preparation as updateCacheValueTest, but the write is blocked and must throw
     * NosqlCacheException.
     */
    @Test
    public void updateCacheValueBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "updateCacheValueBlockingTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101;
            int version = 10;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 버전 리스트 설정.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            {
                vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");
            }
            List<VersionTuple> list = vuck.getRedisVersionTuples();
            for(VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            // Update할 데이터 가져오기
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);

            // 입력할 데이터 셋팅
            {
                resultCache.setAvailiable(false); // 사용불가 설정
                resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
                resultCache.setCachedVersion(vuck);
                resultCache.setUsageCount(usageCount);
            }

            // 입력 수행
            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            redisCache.updateCacheValue(resultCache);
            // Reaching this line means the blocked update returned normally, which fails the test.
            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Repeats the write-then-read round trip of createCacheValueTest under its own key. Here the
     * read is the step under test.
     */
    @Test
    public void getCacheValueTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "getCacheValueTest";
        
        try {
            redisCache = new TestRedisCache();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 버전 리스트 설정.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            {
                vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");
            }

            // 입력할 데이터 셋팅
            CacheValue cv = new CacheValue(rowKeys);
            {
                cv.setAvailiable(true); // 사용가능 설정
                cv.setCachedInfo(TypeConverter.toBytes(valueList));
                cv.setCachedVersion(vuck);
                cv.setUsageCount(usageCount);
            }

            // 입력 수행
            redisCache.updateCacheValue(cv);

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);

            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Writes normally, then blocks only the read, so the failure can come only from getCacheValue.
     */
    @Test
    public void getCacheValueBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "getCacheValueBlockingTest";

        try {
            redisCache = new TestRedisCache();

            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 버전 리스트 설정.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CD_PLAY_CHNL", "Test1", "Test2", "Test3");
            {
                vuck.addVersionTuple("PT_LA_CONTENT_ASSET", "Test1", "Test2", "Test3");
            }

            // 입력할 데이터 셋팅
            CacheValue cv = new CacheValue(rowKeys);
            {
                cv.setAvailiable(true); // 사용가능 설정
                cv.setCachedInfo(TypeConverter.toBytes(valueList));
                cv.setCachedVersion(vuck);
                cv.setUsageCount(usageCount);
            }

            // 입력 수행
            redisCache.updateCacheValue(cv);

            // 출력 수행
            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            // The flag is set after the write has succeeded; the read alone is the call that must
            // throw.
            redisCache.getCacheValue(rowKeys);
            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Reads a key that no test writes, and expects a CacheValue with isExistInCache false rather
     * than an exception or null. Nothing is written, so no key is deleted afterwards.
     */
    @Test
    public void getEmptyTest() {
        TestRedisCache redisCache = null;
        String keyName = "getEmptyTest";

        try {
            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);

            // A missing entry is reported through this flag; the caller must check it before
            // trusting any other field.
            Assert.assertFalse(resultCache.isExistInCache());

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
        }
    }

    /**
     * Blocks the read of a missing key, showing that the Redis failure is raised and not turned
     * into an empty result.
     */
    @Test
    public void getEmptyBlockingTest() {
        TestRedisCache redisCache = null;
        String keyName = "getEmptyBlockingTest";

        try {
            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }

            // Blocking을 걸어보고, Exception 발생 확인
            TestRedisCache.isRedisBlocking = true;

            // 출력 수행
            redisCache.getCacheValue(rowKeys);
            // A normal return here, even an empty result, fails the test.
            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
        }
    }
    
    /**
     * Reads the helper's entry, whose count is 100, increments it once, and expects 100 + 1 = 101
     * on a fresh read.
     */
    @Test
    public void increaseUsageCountTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "increaseUsageCountTest";
        
        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();
            long usageCount = 100;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            // This precondition checks that the helper's value is in place, so the later check can
            // only pass through the increment.
            Assert.assertEquals(usageCount, resultCache.getUsageCount());

            // The increment takes the fetched CacheValue; the count is then re-read from Redis
            // instead of from resultCache.
            redisCache.increaseUsageCount(resultCache);
            CacheValue updatedCache = redisCache.getCacheValue(rowKeys);
            // Checking a freshly read value shows the increment was written to Redis, not only
            // applied to the local object.
            Assert.assertEquals(usageCount+1, updatedCache.getUsageCount());
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Same as increaseUsageCountTest, but the flag is set after the first read, so only the
     * increment is blocked.
     */
    @Test
    public void increaseUsageCountBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "increaseUsageCountBlockingTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();
            long usageCount = 100;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            Assert.assertEquals(usageCount, resultCache.getUsageCount());

            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            // Only the increment runs under the block; the earlier read and assertion must succeed
            // first.
            redisCache.increaseUsageCount(resultCache);
            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }
    
    /**
     * Checks that markUnavaliable changes the in-memory object and the stored entry, starting from
     * the helper's available value.
     */
    @Test
    public void markUnavaliableTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "markUnavaliableTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);

            Assert.assertTrue(resultCache.isAvailiable());

            // The method changes the passed CacheValue as well as Redis, as the next assertion
            // shows.
            redisCache.markUnavaliable(resultCache);
            // The in-memory flag flips right after the call.
            Assert.assertFalse(resultCache.isAvailiable());

            CacheValue updatedCache = redisCache.getCacheValue(rowKeys);
            // The re-read shows that the false flag was written to Redis.
            Assert.assertFalse(updatedCache.isAvailiable());

        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            // Finally문을 활용해서 destroy를 한번 더 적용해 혹시 모를때를 대비함
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Same flow as markUnavaliableTest, but the call is blocked and must throw
     * NosqlCacheException.
     */
    @Test
    public void markUnavaliableBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "markUnavaliableBlockingTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);

            Assert.assertTrue(resultCache.isAvailiable());

            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            // The flag is set after the read has confirmed availability, so only the mark call is
            // blocked.
            redisCache.markUnavaliable(resultCache);

            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Calls markUnavaliable on a key that was never written and expects InvalidParameterException
     * specifically. Any other NosqlCacheException fails the test.
     */
    @Test
    public void markUnavaliableNoDataTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "markUnavaliableNoDataTest";

        try {
            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 데이터가 없는 상태에서 호출을 수행하면 InvalidParameterException 발생
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);

            // The CacheValue is built locally and never stored, so no entry exists for its row
            // keys.
            redisCache.markUnavaliable(cv);
            Assert.assertTrue(false);
        } catch (InvalidParameterException ipe) {
            // The separate catch blocks tell the missing-entry error apart from other cache
            // failures.
            Assert.assertTrue(true);
        } catch (NosqlCacheException e) {
            // Any other cache failure means the missing entry was not reported as a parameter
            // error.
            Assert.assertTrue(false);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }

    /**
     * Like markUnavaliableNoDataTest, but with Redis blocked the test expects the Redis failure.
     * An InvalidParameterException now fails the test.
     */
    @Test
    public void markUnavaliableNoDataBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        String keyName = "markUnavaliableNoDataBlockingTest";

        try {
            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 이 테스트는 InvalidParamterException 이 발생하여야 하나, Redis 상태를 실패로 만들어 Exception이 발생하게 하다.
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);

            // Blocking before the call means the Redis failure must be raised instead of the
            // missing-data check's exception.
            TestRedisCache.isRedisBlocking = true;
            redisCache.markUnavaliable(cv);
            Assert.assertTrue(false);
        } catch (InvalidParameterException ipe) {
            // Getting the missing-data exception here means the data check won over the blocked
            // Redis access.
            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            // Any other NosqlCacheException is the expected Redis failure.
            Assert.assertTrue(true);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
        }
    }
    
    /**
     * Advances the current versions five times after storing a value, then checks that the stored
     * value is reported dirty because its cached version is behind the current one.
     */
    @Test
    public void getValidCachedResultTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        VersionUpdateCheckKey cachedVersion = null;
        String keyName = "getValidCachedResultTest";
        
        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            // The cached version is kept in a variable outside the try block, so the finally block
            // can delete the current version counters created by the updates.
            cachedVersion = resultCache.getCachedVersion();
            
            // Each call advances the current version of every tuple in the key;
            // updateCurrentVersionTest shows that five calls reach 5.
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            
            // The arguments are the row keys and the version stored with the value; the result is
            // dirty because the current versions have moved past it.
            Assert.assertTrue(redisCache.getValidCachedResult(resultCache.getRowKeyList(), resultCache.getCachedVersion()).isDirty());
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            // The current version counters are kept apart from the cached entry, so they need
            // their own cleanup besides deleteAllKey.
            if (null != cachedVersion) {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }

    /**
     * Control case for getValidCachedResultTest: without version updates the stored value must not
     * be dirty.
     */
    @Test
    public void getValidCachedResultNoUpdateTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        VersionUpdateCheckKey cachedVersion = null;
        String keyName = "getValidCachedResultNoUpdateTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();

            // The cleanup in finally still runs for the version, even though this test never
            // advanced it.
            Assert.assertFalse(redisCache.getValidCachedResult(resultCache.getRowKeyList(), resultCache.getCachedVersion()).isDirty());
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if (null != cachedVersion) {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }

    /**
     * Advances the versions as getValidCachedResultTest does, then blocks only the validity check,
     * which must throw.
     */
    @Test
    public void getValidCachedResultBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        VersionUpdateCheckKey cachedVersion = null;
        String keyName = "getValidCachedResultBlockingTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();

            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);

            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            // isDirty is never reached on the expected path, because getValidCachedResult must
            // throw first.
            redisCache.getValidCachedResult(resultCache.getRowKeyList(), resultCache.getCachedVersion()).isDirty();

            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if (null != cachedVersion) {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }

    /**
     * Checks that close releases the connection by clearing mRedisCon.
     */
    @Test
    public void closeTest() {
        try {
            TestRedisCache redisCache = new TestRedisCache();
            Assert.assertNotNull(redisCache.mRedisCon);
            redisCache.close();
            // After close, mRedisCon must be null; callers must not reuse the instance.
            Assert.assertNull(redisCache.mRedisCon);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        }
    }
    
    /**
     * Calls updateCurrentVersion five times on the helper's version key and checks that every
     * tuple's current version reads 5.
     */
    @Test
    public void updateCurrentVersionTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        VersionUpdateCheckKey cachedVersion = null;
        String keyName = "updateCurrentVersionTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            // 버전을 5회 업데이트한 후, 각 버전이 5인지 확인
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            // The stored version key names the two tables whose counters are advanced.
            cachedVersion = resultCache.getCachedVersion();
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            redisCache.updateCurrentVersion(cachedVersion);
            
            // getCurrentVersion returns the stored counters for the given key, not the cached
            // numbers inside cachedVersion.
            VersionUpdateCheckKey updatedVersion = redisCache.getCurrentVersion(cachedVersion);
            for(VersionTuple tuple : updatedVersion.getRedisVersionTuples()) {
                // The expected value 5 matches the five updates only if the counters start empty.
                // That is why each test deletes the current versions in finally.
                Assert.assertEquals(5L, tuple.getVersionNumber());
            }
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if (null != cachedVersion) {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }

    }

    /**
     * Blocks the first version update and expects updateCurrentVersion to throw. The version
     * cleanup still runs in finally.
     */
    @Test
    public void updateCurrentVersionBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        VersionUpdateCheckKey cachedVersion = null;
        String keyName = "updateCurrentVersionBlockingTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();

            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            // This is the only call made under the block; the read of the stored value before it
            // must succeed.
            redisCache.updateCurrentVersion(cachedVersion);

            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if (null != cachedVersion) {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }    

    /**
     * Sets every tuple of the stored version key to VersionTuple.UNAUTHROIZED_VALUE, calls
     * createCurrentVersion, and expects every current counter to read 1.
     */
    @Test
    public void createCurrentVersionTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        VersionUpdateCheckKey cachedVersion = null;
        String keyName = "createCurrentVersionTest";
        
        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();
            // This constant is the version number every tuple receives before createCurrentVersion
            // is called.
            long version = VersionTuple.UNAUTHROIZED_VALUE;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();
            List<VersionTuple> list = cachedVersion.getRedisVersionTuples();
            for(VersionTuple tuple : list) {
                // The tuples are changed through the list from getRedisVersionTuples, and the same
                // cachedVersion object is then passed on.
                tuple.setVersionNumber(version);
            }
            
            // The following assertions require that this call leaves every current version counter
            // at 1.
            redisCache.createCurrentVersion(cachedVersion);
            
            VersionUpdateCheckKey updatedVersion = redisCache.getCurrentVersion(cachedVersion);
            for(VersionTuple tuple : updatedVersion.getRedisVersionTuples()) {
                // Expecting 1 for every tuple relies on no earlier test leaving counters behind
                // for these tables.
                Assert.assertEquals(1L, tuple.getVersionNumber());
            }
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if (null != cachedVersion) {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }

    /**
     * Same preparation as createCurrentVersionTest, but createCurrentVersion runs under the block
     * and must throw NosqlCacheException.
     */
    @Test
    public void createCurrentVersionBlockingTest() {
        TestRedisCache redisCache = null;
        String resultKey = null;
        VersionUpdateCheckKey cachedVersion = null;
        String keyName = "createCurrentVersionBlockingTest";

        try {
            // 정상적인 데이터를 하나 설정
            createCacheValueTest(keyName);

            redisCache = new TestRedisCache();
            long version = VersionTuple.UNAUTHROIZED_VALUE;

            // RowKeys생성
            RowKeyList rowKeys = new RowKeyList();
            {
                rowKeys.setRedisKey(true);
                rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
                rowKeys.addRowKeys(keyName);
            }
            resultKey = rowKeys.getResultKey();

            // 출력 수행
            CacheValue resultCache = redisCache.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();
            List<VersionTuple> list = cachedVersion.getRedisVersionTuples();
            for(VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }

            TestRedisCache.isRedisBlocking = true;  // Redis 작업이 수행되지 못하도록 한다.
            // The tuple changes were only in memory, so the block stops the first Redis write of
            // this test, and the version cleanup in finally still runs.
            redisCache.createCurrentVersion(cachedVersion);

            Assert.assertTrue(false);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(true);
        } finally {
            if (null != redisCache) {
                redisCache.close();
            }
            if (StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteAllKey(resultKey);
            }
            if (null != cachedVersion) {
                TestCommUtil.deleteCurrentAllVersion(cachedVersion);
            }
        }
    }
}
