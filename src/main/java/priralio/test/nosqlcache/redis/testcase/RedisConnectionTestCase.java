package priralio.test.nosqlcache.redis.testcase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.redis.JedisPoolFactory;
import priralio.nosqlcache.util.AnchorStopWatch;
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.redis.stub.TestCommUtil;
import priralio.test.nosqlcache.redis.stub.TestRedisConnection;
import priralio.test.nosqlcache.redis.stub.TestRedisPoolManager;
import priralio.test.nosqlcache.redis.stub.TestValue;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;

import redis.clients.jedis.exceptions.JedisException;

public class RedisConnectionTestCase {
    
    /**
     * Cache Value를 저장하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    public void createCacheValueTest(final String keyName) throws NosqlCacheException {
        TestRedisConnection redisConnection = null;
        try {
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;
            
            // The sqlId and key here must stay identical to the row keys the calling tests build.
            // Otherwise those tests read a different entry than the one written.
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName);
            
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey(
                    "PT_CD_PLAY_CHNL", 
                    "Test1",
                    "Test2",
                    "Test3");
            vuck.addVersionTuple(
                    "PT_LA_CONTENT_ASSET", 
                    "Test1",
                    "Test2",
                    "Test3");
            
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);
            
            redisConnection.updateCacheValue(cv);
        } catch (NosqlCacheException e) {
            throw e;
        } finally {
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache Value를 저장하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void createCacheValueTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "createCacheValueTest";

        try {
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            // The key is captured right after it is built. If setup fails before this point,
            // resultKey stays blank and the finally block skips the delete.
            resultKey = rowKeys.getResultKey();
            
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey(
                    "PT_CD_PLAY_CHNL", 
                    "Test1",
                    "Test2",
                    "Test3");
            vuck.addVersionTuple(
                    "PT_LA_CONTENT_ASSET", 
                    "Test1",
                    "Test2",
                    "Test3");
            
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);
            
            redisConnection.updateCacheValue(cv);
            
            /*테스트 결과 검증
             */
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            
            // The cached data and the version are compared as serialized bytes rather than by
            // object equality.
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            // Cleanup deletes the entry written by this test, then returns the connection.
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache Value를 수정하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void updateCacheValueTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "updateCacheValueTest";

        try {
            /* 키 데이터와 값 데이터를 입력하는 테스트는 이미 완료 된 것으로 가정한다.*/
            createCacheValueTest(keyName);
            
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101;
            int version = 10;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey(
                    "PT_CD_PLAY_CHNL", 
                    "Test1",
                    "Test2",
                    "Test3");
            vuck.addVersionTuple(
                    "PT_LA_CONTENT_ASSET", 
                    "Test1",
                    "Test2",
                    "Test3");
            
            // The version number 10 is written into each tuple of vuck before vuck is stored, so
            // the update carries these numbers.
            List<VersionTuple> list = vuck.getRedisVersionTuples();
            
            for(VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }
            
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            resultCache.setAvailiable(false);
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            // Each field is set to differ from what the helper wrote (available true, usage 100).
            // Usage 101, unavailable, and versions 10 therefore prove that the update replaced the
            // stored values.
            resultCache.setUsageCount(usageCount);
            
            redisConnection.updateCacheValue(resultCache);
            
            /* 테스트 결과 검증
             */
            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), updatedCache.getCachedInfo()));
            Assert.assertEquals(usageCount, updatedCache.getUsageCount());
            Assert.assertFalse(updatedCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(updatedCache.getCachedVersion())));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache Value를 를 조회하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void getCacheValueTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "getCacheValueTest";

        try {
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey(
                    "PT_CD_PLAY_CHNL", 
                    "Test1",
                    "Test2",
                    "Test3");
            vuck.addVersionTuple(
                    "PT_LA_CONTENT_ASSET", 
                    "Test1",
                    "Test2",
                    "Test3");
            
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);
            
            redisConnection.updateCacheValue(cv);
            
            /*테스트 결과 검증
             */
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(valueList), resultCache.getCachedInfo()));
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            Assert.assertTrue(resultCache.isAvailiable());
            Assert.assertTrue(TypeConverter.isSameResultSet(TypeConverter.toBytes(vuck), TypeConverter.toBytes(resultCache.getCachedVersion())));
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache Value가 없을 경우 결과 데이터를 처리하는 부분을 확인한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void getEmptyTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        //unique test identification
        String keyName = "getEmptyTest";

        try {
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            /* 키 값으로 사용될 값들을 설정한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            
            /*테스트 결과 검증
             */
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            
            // Nothing is written for this key, so no cleanup is needed. The check expects that no
            // entry already exists under this key.
            Assert.assertFalse(resultCache.isExistInCache());
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * 사용 횟수 증가를 수정하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void increaseUsageCountTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "increaseUsageCountTest";

        try {
            /* 키 데이터와 값 데이터를 입력하는 테스트는 이미 완료 된 것으로 가정한다.*/
            createCacheValueTest(keyName);
            
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            long usageCount = 100;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            
            // 100 is the usage count written by createCacheValueTest(keyName). After one increase
            // the fresh read must show 101.
            Assert.assertEquals(usageCount, resultCache.getUsageCount());
            
            redisConnection.increaseUsageCount(resultCache);
            
            /* 테스트 결과 검증
             */
            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            
            Assert.assertEquals(usageCount + 1L, updatedCache.getUsageCount());
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache value를 강제로 변경하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void markUnavaliableTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "markUnavaliableTest";

        try {
            /* 키 데이터와 값 데이터를 입력하는 테스트는 이미 완료 된 것으로 가정한다.*/
            createCacheValueTest(keyName);
            
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            
            // The helper stored the entry as available, so this precondition confirms the state
            // before it is flipped.
            Assert.assertTrue(resultCache.isAvailiable());
            
            redisConnection.markUnavaliable(resultCache);
            
            // The in-memory object must change as well as the stored entry, which is checked again
            // after a fresh read.
            Assert.assertFalse(resultCache.isAvailiable());
            
            /* 테스트 결과 검증
             */
            CacheValue updatedCache = redisConnection.getCacheValue(rowKeys);
            
            Assert.assertFalse(updatedCache.isAvailiable());
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache value가 없는 상태에서 강제로 변경할 때 InvalidParameterException이 발생하는지 확인한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void markUnavaliableNoDataTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "markUnavaliableNoDataTest";

        try {
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            CacheValue cv = new CacheValue(rowKeys);
            cv.setAvailiable(true);
            
            // This value was never written to the cache, so marking it must throw. Reaching the
            // next line means no exception was raised, and the test fails.
            redisConnection.markUnavaliable(cv);
            
            Assert.assertTrue(false);
        } catch (InvalidParameterException ipe) {
            Assert.assertTrue(true);
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache 첫 사용 시 통계 데이터를 설정하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void updateStatsticBirthTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "updateStatsticBirthTest";

        try {
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            // The counters matching this pattern are deleted before the update so that each
            // recorded counter starts absent and the check for "1" holds. They are deleted again
            // in the finally block.
            TestCommUtil.deleteKey(redisConnection, "B^BIR*");
            
            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 100;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey(
                    "PT_CD_PLAY_CHNL", 
                    "Test1",
                    "Test2",
                    "Test3");
            vuck.addVersionTuple(
                    "PT_LA_CONTENT_ASSET", 
                    "Test1",
                    "Test2",
                    "Test3");
            
            // Unlike the refresh tests, no entry is stored for this key beforehand. The value read
            // here is what getCacheValue returns for a missing key, and the check below expects
            // only BIR counters.
            CacheValue cv = redisConnection.getCacheValue(rowKeys);
            cv.setAvailiable(true);
            cv.setCachedInfo(TypeConverter.toBytes(valueList));
            cv.setCachedVersion(vuck);
            cv.setUsageCount(usageCount);
            
            // sBucketList is a static field shared by every TestRedisConnection. It is replaced
            // with an empty list just before the update, so the checks below see only the entries
            // recorded by this one update call and nothing left by earlier tests.
            TestRedisConnection.sBucketList = new ArrayList<Map<String, String>>();
            
            redisConnection.updateCacheValue(cv);
            
            /*테스트 결과 검증
             */
            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());
            for(Map<String, String> map : TestRedisConnection.sBucketList) {
                for(Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Each recorded key is split on the caret, and its second segment must be BIR.
                    // This matches the pattern cleared before and after the test.
                    String[] data = key.split("\\^");
                    Assert.assertEquals("BIR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection, key));
                    Assert.assertEquals("1", TestCommUtil.getData(redisConnection, key, value));
                }
            }
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                TestCommUtil.deleteKey(redisConnection, "B^BIR*");
            }
            // closed even when the counters were deleted before resultKey was built
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache 갱신 시 통계 데이터를 설정하는 기능을 확인한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void updateStatsticRefreshTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "updateStatsticRefreshTest";

        try {
            /* 키 데이터와 값 데이터를 입력하는 테스트는 이미 완료 된 것으로 가정한다.*/
            createCacheValueTest(keyName);
            
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            // Both counter patterns are cleared, because a BIR or RFR key left over from another
            // test would break the exact "1" check.
            TestCommUtil.deleteKey(redisConnection, "B^BIR*");
            TestCommUtil.deleteKey(redisConnection, "B^RFR*");
            
            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101;
            int version = 10;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey(
                    "PT_CD_PLAY_CHNL", 
                    "Test1",
                    "Test2",
                    "Test3");
            vuck.addVersionTuple(
                    "PT_LA_CONTENT_ASSET", 
                    "Test1",
                    "Test2",
                    "Test3");
            
            List<VersionTuple> list = vuck.getRedisVersionTuples();
            
            for(VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }
            
            // The helper call above stored this key first, so this update replaces an existing
            // entry. The check below therefore expects RFR counters rather than BIR.
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            resultCache.setAvailiable(false);
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            resultCache.setUsageCount(usageCount);
            
            TestRedisConnection.sBucketList = new ArrayList<Map<String, String>>();
            
            redisConnection.updateCacheValue(resultCache);
            
            /* 테스트 결과 검증
             */
            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());
            for(Map<String, String> map : TestRedisConnection.sBucketList) {
                for(Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String[] data = key.split("\\^");
                    Assert.assertEquals("RFR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection, key));
                    Assert.assertEquals("1", TestCommUtil.getData(redisConnection, key, value));
                }
            }
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                TestCommUtil.deleteKey(redisConnection, "B^BIR*");
                TestCommUtil.deleteKey(redisConnection, "B^RFR*");
            }
            // closed even when the counters were deleted before resultKey was built
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * Cache 강제 업데이트 설정 시 통계 데이터를 업데이트 하는 기능을 테스트한다.
     * 본 기능을 이용하는 테스트에서는 각 테스트 완료 후 Cache Data를 삭제한다.
     * 
     * SQL ID : TestCase_getRedis001_20150521_0001
     */
    @Test
    public void updateStatsticRefreshIncreaseTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "updateStatsticRefreshIncreaseTest";

        try {
            /* 키 데이터와 값 데이터를 입력하는 테스트는 이미 완료 된 것으로 가정한다.*/
            createCacheValueTest(keyName);
            
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            TestCommUtil.deleteKey(redisConnection, "B^BIR*");
            TestCommUtil.deleteKey(redisConnection, "B^RFR*");
            
            List<TestValue> valueList = TestCommUtil.getTestValue();
            long usageCount = 101;
            int version = 10;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey(
                    "PT_CD_PLAY_CHNL", 
                    "Test1",
                    "Test2",
                    "Test3");
            vuck.addVersionTuple(
                    "PT_LA_CONTENT_ASSET", 
                    "Test1",
                    "Test2",
                    "Test3");
            
            List<VersionTuple> list = vuck.getRedisVersionTuples();
            
            for(VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }
            
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            resultCache.setAvailiable(false);
            resultCache.setCachedInfo(TypeConverter.toBytes(valueList));
            resultCache.setCachedVersion(vuck);
            resultCache.setUsageCount(usageCount);
            
            TestRedisConnection.sBucketList = new ArrayList<Map<String, String>>();
            
            redisConnection.updateCacheValue(resultCache);
            
            /* 테스트 결과 검증
             */
            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());
            for(Map<String, String> map : TestRedisConnection.sBucketList) {
                for(Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String[] data = key.split("\\^");
                    Assert.assertEquals("RFR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection, key));
                    Assert.assertEquals("1", TestCommUtil.getData(redisConnection, key, value));
                }
            }
            
            // The list is reset before the second update so that only its entries are checked. The
            // same keys are then expected to hold "2", so each update of an existing entry adds
            // one to the same counter.
            TestRedisConnection.sBucketList = new ArrayList<Map<String, String>>();
            
            redisConnection.updateCacheValue(resultCache);
            
            /* 테스트 결과 검증
             */
            Assert.assertNotEquals(0L, TestRedisConnection.sBucketList.size());
            for(Map<String, String> map : TestRedisConnection.sBucketList) {
                for(Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String[] data = key.split("\\^");
                    Assert.assertEquals("RFR", data[1]);
                    Assert.assertTrue(TestCommUtil.existKey(redisConnection, key));
                    // The worked count is one after the first update and two after the second. A
                    // leftover counter from an aborted earlier run would shift both values, which
                    // is why the pattern is deleted first.
                    Assert.assertEquals("2", TestCommUtil.getData(redisConnection, key, value));
                }
            }
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                TestCommUtil.deleteKey(redisConnection, "B^BIR*");
                TestCommUtil.deleteKey(redisConnection, "B^RFR*");
            }
            // closed even when the counters were deleted before resultKey was built
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * getParentPool 메소드의 테스트 케이스 이다.
     * 
     * 테스트는 Connection을 만들고 반환 받은 Connection 객체의 getParentPool 메소드를 호출한다.
     * 이때 null 여부만 테스트한다.
     */
    @Test
    public void getParentPoolTest() {
        /*Connection Life Cycle은
         * 1. Connection 확보
         * 2. Use Connection
         * 3. Connection 반납
         * 시나리오 기반으로 테스트 Connection을 확보하기 위해 TestRedisPoolManager를 사용한다.
         */
        TestRedisConnection redisConnection = null;
        
        try {
            // The connection comes from TestRedisPoolManager rather than straight from the Jedis
            // pool, because getParentPool is checked here.
            redisConnection = TestRedisPoolManager.getPoolManager().getConnection();
            
            /*테스트 결과 검증
             */
            Assert.assertNotNull(redisConnection.getParentPool());
        } catch (NosqlCacheException e) {
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * Connection을 반환 처리하는 기능을 테스트한다.
     * 같은 Connection을 두 번 반환한다.
     */
    @Test
    public void closeTest() {
        try {
            // The same connection is closed twice. A JedisException from the second close is
            // accepted, and the test also passes when no exception is thrown.
            TestRedisConnection redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            redisConnection.close();
            redisConnection.close();
        } catch (JedisException e) {
            Assert.assertTrue(true);
        }
    }
    
    /**
     * 커넥션 풀의 에러 카운트를 증가하는 기능을 테스트
     * 테스트는 에러 카운트 증가 시 실제 데이터가 증가함을 검증하고 테스트를 종료한다.
     */
    @Test
    public void increasePoolFailCountTest() {
        TestRedisConnection redisConnection = null;
        
        try {
            redisConnection = TestRedisPoolManager.getPoolManager().getConnection();
            redisConnection.increasePoolFailCount();
            
            // The expected count of exactly 1 requires that the pool from TestRedisPoolManager has
            // recorded no earlier errors.
            Assert.assertEquals(1L, redisConnection.getParentPool().getTotalErrorCount());
        } catch (NosqlCacheException e) {
            /*어떠한 Exception이 발생하더라도 테스트를 즉시 실패 처리한다.
             */
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * Connection 획득 시간을 확인하는 테스트
     * 테스트는 값의 유효성으로만 확인한다.
     */
    @Test
    public void getTransactionBeginTimeTime() {
        TestRedisConnection redisConnection = null;
        
        try {
            redisConnection = TestRedisPoolManager.getPoolManager().getConnection();
            
            // The begin time is in milliseconds. It must be positive and no later than the current
            // time.
            Assert.assertTrue(0 < redisConnection.getTransactionBeginTime());
            Assert.assertTrue(System.currentTimeMillis() >= redisConnection.getTransactionBeginTime());
        } catch (NosqlCacheException e) {
            /*어떠한 Exception이 발생하더라도 테스트를 즉시 실패 처리한다.
             */
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
    }
    
    /**
     * RedisConnection에서 버전 데이터를 업데이트한다.
     * 
     * 테스트 데이터를 입력한다. 테스트 데이터의 키 값을 이용해서 테이블 버전을 업데이트한다.
     * 테이블 버전 업데이트 수행 후 테이블 버전 정보를 다시 조해 하여 업데이트 데이터가 올바른지 테스트한다.
     */
    @Test
    public void updateCurrentVersionTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "updateCurrentVersionTest";
        
        //// current version
        VersionUpdateCheckKey cachedVersion = null;

        try {
            /* 키 데이터와 값 데이터를 입력하는 테스트는 이미 완료 된 것으로 가정한다.*/
            createCacheValueTest(keyName);
            
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            // The same row keys as the helper's are used, so this reads the entry that
            // createCacheValueTest(keyName) stored.
            resultKey = rowKeys.getResultKey();
            
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();
            
            // The check below expects every tuple to read 5 after these five calls, one for each
            // call. This holds only if no current-version entry for these tables exists
            // beforehand, and the finally block deletes it for that reason.
            redisConnection.updateCurrentVersion(cachedVersion);
            
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            redisConnection.updateCurrentVersion(cachedVersion);
            
            /* 테스트 결과 검증
             */
            VersionUpdateCheckKey updatedVersion = redisConnection.getCurrentVersion(cachedVersion);
            
            for(VersionTuple tuple : updatedVersion.getRedisVersionTuples()) {
                Assert.assertEquals(5L, tuple.getVersionNumber());
            }
        } catch (NosqlCacheException e) {
            /*어떠한 Exception이 발생하더라도 테스트를 즉시 실패 처리한다.
             */
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                // cachedVersion is still null when the read fails before it is assigned, so the
                // version cleanup is skipped in that case.
                if(null != cachedVersion) {
                    TestCommUtil.deleteCurrentVersion(redisConnection, cachedVersion);
                }
                
                redisConnection.close();
            }
        }
    }
    
    /**
     * RedisConnection에서 버전 데이터를 생성한다.
     * 
     * 테스트 데이터를 입력한다. 테스트 데이터의 키 값을 이용해서 테이블 버전을 설정한다.
     * 테이블 버전 생상 수행 후 테이블 버전 정보를 다시 조해 하여 생성 데이터가 올바른지 테스트한다.
     */
    @Test
    public void createCurrentVersionTest() {
        //the test cache connection for test 
        TestRedisConnection redisConnection = null;
        
        /* 키 데이터는 리턴받을 필요 없는 데이터 이지만 테스트 종료 후 Cache에 적재된 데이터를 
         * 삭제해야하므로 해당 데이터를 획득 해 놓는다.
         */
        String resultKey = null;
        
        //unique test identification
        String keyName = "createCurrentVersionTest";

        //// current version
        VersionUpdateCheckKey cachedVersion = null;

        try {
            /* 키 데이터와 값 데이터를 입력하는 테스트는 이미 완료 된 것으로 가정한다.*/
            createCacheValueTest(keyName);
            
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            
            // Before the create, every tuple is set to VersionTuple.UNAUTHROIZED_VALUE.
            long version = VersionTuple.UNAUTHROIZED_VALUE;
            
            /* 키 값으로 사용될 값들을 설정한다.
             * 키 데이터가 추후 다시 사용되므로 이후 Cache에 적재된 데이터를 삭제할 때 사용되기 위해
             * 테스트 시작 시 생성한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setRedisKey(true);
            rowKeys.setSqlId("TestCase_getRedis001_20150521_0001");
            rowKeys.addRowKeys(keyName); //this key value is unique
            resultKey = rowKeys.getResultKey();
            
            CacheValue resultCache = redisConnection.getCacheValue(rowKeys);
            cachedVersion = resultCache.getCachedVersion();
            
            List<VersionTuple> list = cachedVersion.getRedisVersionTuples();
            
            for(VersionTuple tuple : list) {
                tuple.setVersionNumber(version);
            }
            
            // After one create, every tuple is expected to read 1.
            redisConnection.createCurrentVersion(cachedVersion);
            
            /* 테스트 결과 검증
             */
            VersionUpdateCheckKey updatedVersion = redisConnection.getCurrentVersion(cachedVersion);
            
            for(VersionTuple tuple : updatedVersion.getRedisVersionTuples()) {
                Assert.assertEquals(1L, tuple.getVersionNumber());
            }
        } catch (NosqlCacheException e) {
            /*어떠한 Exception이 발생하더라도 테스트를 즉시 실패 처리한다.
             */
            Assert.assertTrue(false);
        } finally {
            if(null != redisConnection && StringUtils.isNotBlank(resultKey)) {
                TestCommUtil.deleteKey(redisConnection, resultKey);
                if(null != cachedVersion) {
                    // The current version is stored apart from the cache entry, so deleting
                    // resultKey alone would leave it behind.
                    TestCommUtil.deleteCurrentVersion(redisConnection, cachedVersion);
                }
                
                redisConnection.close();
            }
        }
    }
    
    @Test
    public void compareTest() {
        // This test only measures timing. The elapsed marks 1 to 4 bracket getting the resource,
        // reading the value, and reading the current version, and the result is printed.
        AnchorStopWatch stopWatch = new AnchorStopWatch(AnchorStopWatch.CheckType.MILLI);
        stopWatch.start("NosqlResultCache.updateWithCacheVersion()");
        
        TestRedisConnection redisConnection = null;
        
        try {
            stopWatch.elapsed(1);
            redisConnection = new TestRedisConnection(JedisPoolFactory.getConnectionFactory().getTargetPool().getResource());
            stopWatch.elapsed(2);
            
            /* 키 값으로 사용될 값들을 설정한다.
             */
            RowKeyList rowKeys = new RowKeyList();
            rowKeys.setSqlId("authorizeCTVSView_selectChannelInfoByCategoryId_20150707_0003");
            rowKeys.addRowKeys("CU311");
            
            // The version key holds a single table name and no tuple values. It is used only to
            // time getCurrentVersion.
            VersionUpdateCheckKey vuck = new VersionUpdateCheckKey("PT_CTV_CHANNEL");
            
            //3. Redis server에서 데이터를 조회 한다.
            CacheValue data = redisConnection.getCacheValue(rowKeys);
            stopWatch.elapsed(3);
            
            data.getCachedVersion();
            
            redisConnection.getCurrentVersion(vuck);
            stopWatch.elapsed(4);
        } catch (NosqlCacheException e) {
            // 예외는 무시하고 측정 시간만 출력한다.
        } finally {
            if(null != redisConnection) {
                redisConnection.close();
            }
        }
        // This mark is taken after the finally block, so it also covers returning the connection.
        stopWatch.elapsed(4);
        
        float elapsedTime = stopWatch.stop();
        System.out.println("####::" + stopWatch.toString());
    }
}
