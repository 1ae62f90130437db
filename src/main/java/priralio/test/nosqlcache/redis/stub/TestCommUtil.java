/*
 * Test helpers for Redis cases. Some read, check or delete keys through the raw Jedis client of a
 * TestRedisConnection. Others fan those operations out over every connection from
 * TestRedisPoolManager. checkTestCase injects a Redis error on a chosen call, counted through a
 * static counter on TestRedisHAConnection. getTestValue builds shared fixture data, and
 * startMultiThreadsAndWait drives an executor from many threads for a set time and returns how
 * many calls completed.
 */
package priralio.test.nosqlcache.redis.stub;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.MultiOperationExecutor;
import priralio.test.nosqlcache.redis.testcase.RedisHAConnectionTestCase;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;

public class TestCommUtil {
	
	/**
	 * Redis에서 해당 Key, Field 값을 문자열로 반환함
	 */
	public static String getData(TestRedisConnection connection, String key, String field){
		String result = null;
		if(StringUtils.isNotBlank(key)){
			try {
				byte[] keyByte = TypeConverter.toBytes(key);
				byte[] fieldByte = TypeConverter.toBytes(field);
				// hmget returns one entry per requested field, so with one field the value is at
				// index 0; any exception leaves result null.
				List<byte[]> data = connection.mJedisConnection.hmget(keyByte, fieldByte);
				result = TypeConverter.toString(data.get(0));
			} catch (NosqlCacheException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 장애 스위치 메서드
	 */
	public static void checkTestCase(String resultKey) throws NosqlCacheException {
		// The map is rebuilt on every call and used only while RedisHAConnectionTestCase.isRunning
		// is set; keys not in it pass through untouched.
		final HashMap<String, Integer> param = new HashMap<String, Integer>();
		if(RedisHAConnectionTestCase.isRunning){
			param.put("D^TestCase_getRedis001_20150521_0001^createCacheValueTestSwitch", 1);
			param.put("D^TestCase_getRedis001_20150521_0001^getCacheValueSwitchTest", 2);
			param.put("D^TestCase_getRedis001_20150521_0001^updateCacheValueSwitchTest", 3);
			param.put("D^TestCase_getRedis001_20150521_0001^increaseUsageCountSwitchTest", 3);
			param.put("D^TestCase_getRedis001_20150521_0001^markUnavaliableSwitchTest", 3);
			param.put("V^C006^Test1^Test2^Test3|V^C010^Test1^Test2^Test3|", 1);
			if(param.containsKey(resultKey)){
				// The counter is static and shared by all listed keys, so a threshold counts calls
				// across all of them, not per key: with the counter at 1, a key mapped to 2 raises
				// it to 2 and throws.
				TestRedisHAConnection.sQueryCount++;
				// The Integer unboxes here, so this is a numeric comparison.
				if(param.get(resultKey) == TestRedisHAConnection.sQueryCount){
					System.out.println("key::"+resultKey+"  count::"+param.get(resultKey));
					throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_ERROR);
				}
			}
		}
	}
	
	/**
	 * Redis에서 해당 key값을 삭제함
	 */
	public static void deleteKey(TestRedisConnection connection, String resultKey){
		try {
			byte[] keys = TypeConverter.toBytes(resultKey);
			// Redis KEYS treats its argument as a glob pattern, so a resultKey that contains
			// wildcards deletes every matching key.
			Set<byte[]> keyList = connection.mJedisConnection.keys(keys);
			for (byte[] key : keyList) {
				connection.mJedisConnection.del(key);
			}
		} catch (NosqlCacheException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 해당 CurrentVersionKey 내에 현재 레디스 테이블의 버전 정보를 삭제함
	 */
	public static void deleteCurrentVersion(TestRedisConnection connection, VersionUpdateCheckKey versionUpdateCheckKey){
		try {
			if(null != versionUpdateCheckKey){
				// Only the Redis tuples are removed; the HBase tuples held by the same key are not
				// touched.
				List<VersionTuple> list = versionUpdateCheckKey.getRedisVersionTuples();
				for (VersionTuple tuple : list) {
					byte[] key = TypeConverter.toBytes(tuple.getRedisVersionKey());
					connection.mJedisConnection.del(key);
				}
			}
		} catch (NosqlCacheException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Redis에서 해당 resultKey를 가진 데이터가 존재하는지 여부.
	 */
	public static boolean existKey(TestRedisConnection connection, String resultKey){
		// Blank keys and conversion failures both return false, so false does not prove the key is
		// absent.
		if(StringUtils.isNotBlank(resultKey)){
			try {
				byte[] key = TypeConverter.toBytes(resultKey);
				return connection.mJedisConnection.exists(key);
			} catch (NosqlCacheException e) {
				e.printStackTrace();
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * 해당 CacheValue를 전체 Redis에 업데이트함
	 */
	public static void updateAllCacheValue(CacheValue newValue){
		// An exception from one connection is swallowed so the remaining connections still get the
		// update.
		List<TestRedisConnection> list = TestRedisPoolManager.getPoolManager().getAllConnectionList();
		for (TestRedisConnection connection : list) {
			try {
				connection.updateCacheValue(newValue);
			} catch (NosqlCacheException e) {
			}
		}
	}
	/**
	 * 해당 resultKey를 전체 Redis에서 삭제함
	 */
	public static void deleteAllKey(String resultKey){
		List<TestRedisConnection> list = TestRedisPoolManager.getPoolManager().getAllConnectionList();
		for (TestRedisConnection connection : list) {
			deleteKey(connection, resultKey);
		}
	}
	/**
	 * 전체 Redis내에 해당 CurrentVersionKey 삭제함
	 */
	public static void deleteCurrentAllVersion(VersionUpdateCheckKey versionUpdateCheckKey){
		if(null != versionUpdateCheckKey){
			List<TestRedisConnection> list = TestRedisPoolManager.getPoolManager().getAllConnectionList();
			for (TestRedisConnection connection : list) {
				deleteCurrentVersion(connection, versionUpdateCheckKey);
			}
		}
	}
	/**
	 * TestCase내 중복적어  사용되는 TestValue List를 만듬
	 */
	public static List<TestValue> getTestValue(){
		// Builds forty values; value i has every scalar set to i and the string "test::i", but all
		// forty share the same five list instances, so changing one list changes it in every
		// value.
		List<TestValue> list = new ArrayList<TestValue>();
		List<Integer> integerList = new ArrayList<Integer>();
		List<Long> longList = new ArrayList<Long>();
		List<Double> doubleList = new ArrayList<Double>();
		List<Float> floatList = new ArrayList<Float>();
		List<String> stringList = new ArrayList<String>();
		for(int i=0; i<40; i++){
			integerList.add(Integer.valueOf(i));
			longList.add(Long.valueOf(i));
			doubleList.add(Double.valueOf(i));
			floatList.add((float)i);
			stringList.add("test::"+i);
		}
		for(int i=0; i<40; i++){
			final TestValue tv = new TestValue();
			tv.setIntValue(i);
			tv.setIntegerList(integerList);
			tv.setLongValue(i);
			tv.setLongList(longList);
			tv.setDoubleValue(i);
			tv.setDoubleList(doubleList);
			tv.setFloatValue(i);
			tv.setFloatList(floatList);
			tv.setStringValue("test::"+i);
			tv.setStringList(stringList);
			list.add(tv);
		}
		return list;
	}
	
	/**
	 * 멀티 Thread를 만들어서 동작 시키기 위해 TestCase내 사용되는 메서드
	 */
	public static long startMultiThreadsAndWait(final long runningPeriod, int thread, final MultiOperationExecutor executor) {

		// thread must be positive: zero makes Executors.newFixedThreadPool throw
		// IllegalArgumentException, and a negative count makes the latch constructor throw.
		final CountDownLatch countDown = new CountDownLatch(thread);
		ExecutorService fixedThreadPool = Executors.newFixedThreadPool(thread);
		final long startTime = System.currentTimeMillis();
		final MultiOperationExecutor finalExecutor = executor;
		final long finalPeriod = runningPeriod;
		// Shared by all workers, so the result is the total number of completed calls across
		// threads.
		final AtomicLong transactionCount = new AtomicLong();

		for (int threadCnt = 0; threadCnt < thread; threadCnt++) {
			fixedThreadPool.execute(new Runnable() {
				public void run() {
					try {

						while (true) {
							// The deadline is checked only before each call, so the last call may
							// finish after runningPeriod has passed.
							if (System.currentTimeMillis() - startTime >= finalPeriod)
								break;
							finalExecutor.execute();
							// This is reached only when execute returns; if it throws, the loop
							// ends without counting, and the finally block still releases the
							// latch.
							transactionCount.incrementAndGet();
						}

					} finally {
						countDown.countDown();
					}
				}
			});
		}

		try {
			// Waits for every worker before shutting the pool down; an interrupt fails the test
			// through the assertion instead of returning a partial count.
			countDown.await();
			fixedThreadPool.shutdown();
		} catch (InterruptedException ie) {			
			Assert.assertTrue(false);
		}
		return transactionCount.get();
	}

	/**
	 * 멀티 Thread를 만들어서 동작 시키기 위해 TestCase내 사용되는 클래스
	 *
	 */
	public static class MultiOperationThread extends Thread {

		MultiOperationExecutor mMultiOperationExecutor = null;

		public MultiOperationThread(MultiOperationExecutor executor) {
			mMultiOperationExecutor = executor;
		}

		@Override
		public void run() {
			// Runs the executor once, with no time loop and no count.
			mMultiOperationExecutor.execute();
		}
	}
}
