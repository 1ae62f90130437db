package priralio.test.nosqlcache;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseCache;
import priralio.nosqlcache.hbase.HBaseHAConnection;
import priralio.nosqlcache.util.TypeConverter;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Assert;

public class MultiThreadTestCase {
	
	/**
	 * Runs the executor once, then the thread ends.
	 */
	static class MultiOperationThread extends Thread {
		//주어진 작업을 한 번 실행하는 thread class
		MultiOperationExecutor mMultiOperationExecutor = null;
		public MultiOperationThread (MultiOperationExecutor executor) {
			mMultiOperationExecutor = executor;
		}
		
		@Override
		public void run() {
			mMultiOperationExecutor.execute();
		}
	}
	
	//기본 결과크기
	public static int RESULTSET_COUNT = 10;
	
	static FastDateFormat STANDARD_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	static AtomicInteger gSeqNum = new AtomicInteger();//multi-thread에서 lock-free로 증가시키는 순번
	
	protected static String getDifferentSqlId() {//자신이 실행된 시각에 대한 pattern및 seq을 return 하는 함수
		// Second resolution alone would repeat within one second; the sequence suffix keeps ids
		// distinct.
		return  "TestCase_getHbase001_" + STANDARD_DATE_FORMAT.format(new Date()) + "_" + gSeqNum.incrementAndGet();
	}
	//SA list
	private static String[] testSaIdList = new String[] {
		"M01000000001", "M01000000002", "M01000000003", "M01000000004", 
		"M01000000005", "M01000000006", "M01000000007", "M01000000008",
		"M01000000009", "M01000000010", "M01000000011", "M01000000012",
		"M01000000013", "M01000000014", "M01000000015", "M01000000016",
		"M01000000017", "M01000000018", "M01000000019", "M01000000020",
		"M01000000021", "M01000000022", "M01000000023", "M01000000024",
		"M01000000025", "M01000000056", "M01000000027", "M01000000028",
		"M01000000029", "M01000000030", "M01000000031", "M01000000032",
		"M01000000033", "M01000000034"
	};
	
	static AtomicInteger gSaPosition = new AtomicInteger(); //각 thread들에게 분배된 작업수행위치정보 파악
	
	protected static String getNextSaId() {//SA id 목록을 순환하며 다음 SA id를 돌려주는 함수
		// incrementAndGet starts at 1, so the first id handed out is index 1; with 34 entries
		// positions cycle 1..33 then 0.
		int position = gSaPosition.incrementAndGet() % testSaIdList.length;
		return testSaIdList[position];
	}
	
	/**
	 * 주어진 실행환경(비동기처리)으로 멀티 쓰레드 자원을 사용해서 특정 시간동안 계속 실행한다. 작업 종료를 기다리지 않고 바로 return한다.
	 * 
	 * @param period
	 * @param thread
	 * @param executor
	 */
	protected void startMultiThreadsForPeriod(long period, int thread, MultiOperationExecutor executor) {
		
		final MultiOperationExecutor finalExecutor = executor;
		// The queue holds one task per thread; when it is full the dispatcher runs the task itself,
		// so submitting keeps pace with the workers instead of flooding the queue.
		final ExecutorService fixedThreadPool = new ThreadPoolExecutor(thread, thread, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(thread), new ThreadPoolExecutor.CallerRunsPolicy()); //multi thread 안정적 작업을 위한 class
		final long startTime = System.currentTimeMillis();
		final long finalPeriod = period;
		
		// A single dispatcher submits tasks until the period ends, then shuts the pool down. The
		// method returns right after starting it, and the few tasks still queued at that point
		// finish afterwards.
		Thread mainThread = new Thread(new Runnable() { //멀티스레딩의 main thread가 될 객체
			@Override
			public void run() {
				while (true) {
					if ((System.currentTimeMillis() - startTime) >= finalPeriod) {//초기 경과되고자 하는 정해진 실행시간
						fixedThreadPool.shutdown();
						break;
					}
					
					fixedThreadPool.execute(new Runnable() {//작업이 들어오면 알아서 처리할 수 있는 executor 에게 task할분산해줌
						@Override
						public void run() {
							finalExecutor.execute();
						}
					});
				}
			}
		});
		mainThread.start();
	}
	
	//테스트에 사용되는 row key를 기본값을 채우는 작업
	public RowKeyList getDefaultRowKey(String sqlId, String saId, String stbMac) {
		RowKeyList resultKey = new RowKeyList();
		resultKey.setSqlId(sqlId);
		resultKey.setSaId(saId);
		resultKey.setStbMac(stbMac);
		// Every default key carries the same two row keys, "111" and "222".
		resultKey.addRowKeys("111", "222");
		return resultKey;
	}
	
	//테스트에 사용되는 Version Key를 만드는 작업
	protected VersionUpdateCheckKey getDefaultVersionKey(String saId) throws NosqlCacheException {
		VersionUpdateCheckKey versionKey = new VersionUpdateCheckKey();
		versionKey.addVersionTuple("PT_VO_WATCH_HISTORY", saId);
		versionKey.addVersionTuple("PT_VO_BUY_DETAIL_FVOD", saId);
		return versionKey;
	}
	
	protected VersionUpdateCheckKey getHbaseRedisMixedVersionKey(String saId) throws NosqlCacheException {
		VersionUpdateCheckKey versionKey = new VersionUpdateCheckKey();
		versionKey.addVersionTuple("PT_VO_WATCH_HISTORY", saId);
		versionKey.addVersionTuple("PT_VO_BUY_DETAIL_FVOD", saId);
		// This tuple takes no saId, unlike the two before it.
		versionKey.addVersionTuple("PT_VO_CONTENTS_UPDATE");
		return versionKey;
	}
			
	/**
	 * 주어진 task를 thread를 통해서 주어진 시간만큼 실행하는 함수 return 전에 모든 쓰레드작업자를 종료해주는 작업으로
	 * return 값은 전체 작업의 실행회수만큼 와야한다.
	 * @param runningPeriod
	 * @param thread
	 * @param executor
	 */
	protected long startMultiThreadsAndWait(long runningPeriod, int thread, MultiOperationExecutor executor) {
		// Counted once per worker, not per call.
		final CountDownLatch countDown = new CountDownLatch(thread);//모든 작업 thread가 끝날 때까지 대기하기 위한 latch
		final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(thread);
		final long startTime = System.currentTimeMillis();
		final MultiOperationExecutor finalExecutor = executor;
		final long finalPeriod = runningPeriod;
		final AtomicLong transactionCount = new AtomicLong();
		
		for (int threadCnt = 0; threadCnt < thread; threadCnt++) {
			fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {						
						for (;;)  {
							// A call already in progress is allowed to finish, so the whole run
							// can pass the period by one call per thread.
							if ((System.currentTimeMillis() - startTime) >= finalPeriod) {
								break;
							}
							
							finalExecutor.execute(); 
							// Counted only when execute returns normally; a thrown exception ends
							// that worker without counting.
							transactionCount.incrementAndGet();
						}
					} finally {
						// In finally, so a worker that throws still releases the await below.
						countDown.countDown();
					}
				}
			});
		}
		
		try {
			countDown.await();
			// Every worker has already left its loop; this only frees the pool threads.
			fixedThreadPool.shutdownNow();
		} catch (InterruptedException ie) {
			// Being interrupted while waiting fails the test.
			Assert.assertTrue(false);
		}
		// Sum over all workers, e.g. 4 threads with 250 calls each return 1000.
		return transactionCount.get();
	}
	
	
	static class TestClass {	
		public String abc = "abc";
		public long longValue = 10593;
		
		/**
		 * Every instance hashes to 1, unlike TestOtherClass's 2; equals is still Object identity.
		 */
		@Override
		public int hashCode() {
			return 1;
		}
	}
	
	static class TestOtherClass {
		public String abc = "cde";
		public long longValue = 10591;
		
		@Override
		public int hashCode() {
			return 2;
		}
	}
	
	/**
	 * Serializes RESULTSET_COUNT (10 by default) identical TestClass objects.
	 */
	protected byte[] getDefaultResultSet() {
		List<TestClass> list = new ArrayList<TestClass>();
		for (int cnt = 0; cnt < RESULTSET_COUNT; cnt++) {
			list.add(new TestClass());
		}
		
		return TypeConverter.toBytes(list);
	}
	
	protected byte[] getOtherResultSet() {
		List<TestOtherClass> list = new ArrayList<TestOtherClass>();
		for (int cnt = 0; cnt < RESULTSET_COUNT; cnt++) {
			list.add(new TestOtherClass());
		}
		
		return TypeConverter.toBytes(list);
	}
	
	/**
	 * Writes one cache entry using the default version key for saId.
	 */
	protected void createCacheValue(String sqlId, String saId, String stbMac) throws NosqlCacheException {
		HBaseHAConnection connection = null;
		
		try {
			connection = new HBaseHAConnection();
			RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
			VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);
			// The key is marked as a Redis key only when the version key has no personal table.
			resultKey.setRedisKey(!versionKey.hasPersonalTable);
			// Current versions are read into versionKey before it is attached as the cached
			// version.
			connection.getCurrentVersion(versionKey);		

			CacheValue newValue = new CacheValue(resultKey);
			newValue.setCachedVersion(versionKey);
			newValue.setAvailiable(true);
			newValue.setExistInCache(true);
			newValue.setUsageCount(0L);
			newValue.setCachedInfo(getDefaultResultSet());
			
			connection.updateCacheValue(newValue);
		} finally {
			// Closed even when the update throws.
			if (connection != null) {
				connection.close();
			}
		}
	}	
	
	/**
	 * Same steps, but with a caller-supplied version key and HBaseCache in place of a direct
	 * connection.
	 */
	protected void createCacheValue(String sqlId, String saId, String stbMac, VersionUpdateCheckKey versionKey) throws NosqlCacheException {
		HBaseCache cache = null;
		
		try {
			cache = new HBaseCache();
			RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
			resultKey.setRedisKey(!versionKey.hasPersonalTable);
			cache.getCurrentVersion(versionKey);		

			CacheValue newValue = new CacheValue(resultKey);
			newValue.setCachedVersion(versionKey);
			newValue.setAvailiable(true);
			newValue.setExistInCache(true);
			newValue.setUsageCount(0L);
			newValue.setCachedInfo(getDefaultResultSet());
			
			cache.updateCacheValue(newValue);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}
	}	
}
