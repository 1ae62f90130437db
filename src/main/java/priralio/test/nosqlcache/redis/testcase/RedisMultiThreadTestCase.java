/*
 * Runs JUnit tests that drive a result cache from many threads at once over a JDBC connection, and
 * checks that concurrent reads return the same rows as a first, single-threaded read. Each read
 * test builds a RowKeyList from an SQL id plus the category and album ids, and a
 * VersionUpdateCheckKey with one tuple per table. It then calls getCachedResult on a
 * TestNosqlResultCache and checks the reported cache type and last host name. The helper
 * runMultiThreadsAndWait repeats that read from worker threads for a fixed time and gathers every
 * mismatch or exception into one list, instead of asserting inside the threads. Each test ends by
 * closing its connections and deleting the version keys, plus the result key where one was built,
 * so the next test starts empty.
 */
package priralio.test.nosqlcache.redis.testcase;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import priralio.nosqlcache.CacheableExecutor;
import priralio.nosqlcache.NosqlCacheType;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.VersionUpdateExcutor;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.test.nosqlcache.MultiOperationExecutor;
import priralio.test.nosqlcache.redis.stub.TestCommUtil;
import priralio.test.nosqlcache.redis.stub.TestNosqlResultCache;
import priralio.test.nosqlcache.redis.stub.TestRedisHAConnection;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;

public class RedisMultiThreadTestCase {

	/**
	 * Host-name prefixes matched against cache.getLastHostName(): reads are expected to end on a
	 * host starting with SLAVE_PREFIX, and version updates on one starting with MASTER_PREFIX.
	 */
	private static final String MASTER_PREFIX = "NSQLRM";
	private static final String SLAVE_PREFIX = "NSQLRS";

	/**
	 * Row key values; QUERY embeds the same two literals, so the cached rows and the key they are
	 * stored under describe the same category and album.
	 */
	static String CAT_ID = "T0072";
	static String ALBUM_ID = "M0113CA023PPV00";
	
	/**
	 * The SQL id selects the expected cache path: SQL_ID for the normal tests, LONG_QUERY_SQL_ID
	 * where a stale read is expected to report REDIS, and ERROR_SQL_ID where results are expected
	 * from USERDB with no host recorded.
	 */
	static String SQL_ID = "TestCaseMulti_getRedis001_20150521_0001";
	static String LONG_QUERY_SQL_ID = "TestCaseMultiLong_getRedis001_20150521_0001";
	public static String ERROR_SQL_ID = "TestCaseMultiError_getRedis001_20150521_0001";
	
	/**
	 * The ids are concatenated into the text, so the statement has no bind markers; NVL yields 'N'
	 * when series_yn is null, and both mappers read the two columns by position, SERIES_YN then
	 * SERIES_NO.
	 */
	static String QUERY = "SELECT NVL(series_yn, 'N') SERIES_YN, \n" + 
			"       SERIES_NO \n" + 
			"  FROM PT_VO_CATEGORY A, \n" + 
			"       PT_VO_CATEGORY_MAP B \n" + 
			" WHERE A.category_id = TRIM('"+CAT_ID+"') \n" + 
			"       AND B.category_id = A.category_id \n" + 
			"       AND B.contents_id = TRIM('"+ALBUM_ID+"') ";
	
	/**
	 * Row holder for QUERY; its fields are package-private so the worker check in
	 * runMultiThreadsAndWait can compare them directly.
	 */
	public static class CustomVO implements Serializable {
		private static final long serialVersionUID = 1L;
		
		String seriesYn;
		String seriesNo;
	}
	
	/**
	 * Second row type with the same two columns under different field names, filled by
	 * getCustom2List.
	 */
	public static class CustomVO2 implements Serializable {
		private static final long serialVersionUID = 2L;
		
		String seriesYn2;
		String seriesNo2;
	}
	
	/**
	 * Adapter handed to getCachedResult: execute forwards to getCustomList on the enclosing test
	 * instance, which is why this is an inner class rather than a static one, and getReturnType
	 * gives the cache the element class.
	 */
	class ServiceExecutor implements CacheableExecutor<CustomVO> {
		
		Connection conn = null;

		public ServiceExecutor(Connection conn) {
			this.conn = conn;
		}

		@Override
		public List<CustomVO> execute(List<Object> parameters) throws SQLException {
			return getCustomList(conn, parameters.toArray());
		}

		@Override
		public Class<CustomVO> getReturnType() {
			return CustomVO.class;
		}
	}
	/**
	 * Runs QUERY and maps each row to a CustomVO in result order; an empty result yields an empty
	 * list, never null. The finally block closes the result set before its statement, so both are
	 * released even when executeQuery or getString throws, and the SQLException still reaches the
	 * caller.
	 */
	public List<CustomVO> getCustomList(Connection conn, Object[] parameters) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<CustomVO> list = new ArrayList<CustomVO>();

		try {
			stmt = conn.prepareStatement(QUERY);
			rs = stmt.executeQuery();

			while (rs.next()) {

				CustomVO vo = new CustomVO();
				vo.seriesYn = rs.getString(1);
				vo.seriesNo = rs.getString(2);

				list.add(vo);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}

		return list;
	}
	
	/**
	 * Same adapter shape as ServiceExecutor, but it returns CustomVO2 rows through getCustom2List.
	 */
	class ServiceExecutor2 implements CacheableExecutor<CustomVO2> {
		
		Connection conn = null;

		public ServiceExecutor2(Connection conn) {
			this.conn = conn;
		}

		@Override
		public List<CustomVO2> execute(List<Object> parameters) throws SQLException {
			return getCustom2List(conn, parameters.toArray());
		}

		@Override
		public Class<CustomVO2> getReturnType() {
			return CustomVO2.class;
		}
	}
	/**
	 * Same query and cleanup as getCustomList, mapping column 1 to seriesYn2 and column 2 to
	 * seriesNo2.
	 */
	public List<CustomVO2> getCustom2List(Connection conn, Object[] parameters) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<CustomVO2> list = new ArrayList<CustomVO2>();

		try {
			stmt = conn.prepareStatement(QUERY);
			rs = stmt.executeQuery();

			while (rs.next()) {

				CustomVO2 vo = new CustomVO2();
				vo.seriesYn2 = rs.getString(1);
				vo.seriesNo2 = rs.getString(2);

				list.add(vo);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}

		return list;
	}
	
	/**
	 * Reports one affected row without touching the database; updateWithCacheVersionTest asserts
	 * that this 1 is what the cache hands back.
	 */
	class VersionExecutor implements VersionUpdateExcutor {
		
		@Override
		public int execute(List<Object> parameters) throws SQLException {
			return 1;
		}
	}

	/**
	 * Opens a fresh JDBC connection through DriverManager on each call; every test closes it in
	 * its own finally block.
	 */
	public Connection getConnection() {
		
		Connection conn = null;
		
		try {
			conn = DriverManager.getConnection(
					"jdbc:oracle:thin:@203.0.113.10:1521:mylgtb",
					"DB_USER",
					"DB_PASSWORD"
	                );
		} catch (SQLException e) {
			// A failed connect becomes an unchecked IllegalStateException that keeps the
			// SQLException as its cause, so the test stops here rather than running on with a null
			// connection.
			throw new IllegalStateException("No database connection for the test.", e);
		}
        return conn;
	}
	
	/**
	 * Starts from an empty cache: no host is recorded before the first read, and that read is
	 * expected to report REDIS_DB. Then 3 s of concurrent reads must all match the first list, and
	 * the last read must come from a slave-prefixed host.
	 */
	@Test
	public void createEmptyValueTest(){
		
		Connection conn = null;
		String resultKey = null;
		VersionUpdateCheckKey vuck = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		List<Object> binds = new ArrayList<Object>();
		RowKeyList rowKeys = new RowKeyList();
		
		try {
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID,  ALBUM_ID);
			// Captured early so the finally block can delete the result key even if a later step
			// fails; it stays null if an earlier step throws, which the isNotBlank guard covers.
			resultKey = rowKeys.getResultKey();
			
			vuck = new VersionUpdateCheckKey();
			// One version tuple per table in QUERY: the category table by category id, and the map
			// table by category and album id.
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);
			
			// check before key clear
			Assert.assertNull(cache.getLastHostName());
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
			
			// run multi thread
			List<Exception> exceptions = runMultiThreadsAndWait(list, cache, conn, binds,rowKeys, vuck, null);
			
			// Workers record problems in the list rather than asserting, so the failure is raised
			// here on the test's own thread, after each message is printed.
			if(0 < exceptions.size()) {
				for(Exception e : exceptions) {
					System.out.println("Exceptions:"+e.getLocalizedMessage());
				}
				Assert.assertTrue(false);
			}
			
			// check last host name
			Assert.assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
			
		} catch (SQLException e) {
			// Any checked failure from JDBC or the cache fails the test, and the finally block
			// still runs the cleanup.
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			// Cleanup order: close JDBC first, then delete the result key and the current version
			// keys so later tests see an empty cache.
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			// delete cache key
			if(StringUtils.isNotBlank(resultKey)) {
				TestCommUtil.deleteAllKey(resultKey);
			}
			
			// delete version
			if(null != vuck) {
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Same steps and checks as createEmptyValueTest: one seeding read expected as REDIS_DB, then
	 * concurrent reads that must equal it and end on a slave-prefixed host.
	 */
	@Test
	public void getValueTest() {
		
		Connection conn = null;
		String resultKey = null;
		VersionUpdateCheckKey vuck = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		List<Object> binds = new ArrayList<Object>();
		RowKeyList rowKeys = new RowKeyList();

		try {
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID,  ALBUM_ID);
			resultKey = rowKeys.getResultKey();
			
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);
			
			// check before key clear
			Assert.assertNull(cache.getLastHostName());
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
			
			// run multi thread
			List<Exception> exceptions = runMultiThreadsAndWait(list, cache, conn, binds,rowKeys, vuck, null);
			
			if(0 < exceptions.size()) {
				for(Exception e : exceptions) {
					System.out.println("Exceptions:"+e.getLocalizedMessage());
				}
				Assert.assertTrue(false);
			}
			
			// check last host name
			Assert.assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
			
		} catch (SQLException e) {
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			// delete cache key
			if(StringUtils.isNotBlank(resultKey)) {
				TestCommUtil.deleteAllKey(resultKey);
			}
			
			// delete version
			if(null != vuck) {
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}
	
	
	/**
	 * Makes the cached entry stale: after the seeding read, the current version is bumped three
	 * times through a separate Redis connection, and the next read is still expected to report
	 * REDIS_DB before the concurrent reads run.
	 */
	@Test
	public void checkDirtyTest() {
	
		Connection conn = null;
		TestRedisHAConnection redisConnection = null;
		String resultKey = null;
		VersionUpdateCheckKey vuck = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		List<Object> binds = new ArrayList<Object>();
		RowKeyList rowKeys = new RowKeyList();

		try {
			redisConnection = new TestRedisHAConnection();
			
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID,  ALBUM_ID);
			resultKey = rowKeys.getResultKey();
			
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);
			
			// check before key clear
			Assert.assertNull(cache.getLastHostName());
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
			
			// change version for dirty status
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);
			
			// Only null-checked; the workers compare against the first list, so the reload must
			// return the same rows as the seeding read.
			List<CustomVO> list2 = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list2);
			Assert.assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
			
			// run multi thread
			List<Exception> exceptions = runMultiThreadsAndWait(list, cache, conn, binds,rowKeys, vuck, null);
			
			if(0 < exceptions.size()) {
				for(Exception e : exceptions) {
					System.out.println("Exceptions:"+e.getLocalizedMessage());
				}
				Assert.assertTrue(false);
			}
			
			// check last host name
			Assert.assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
			
		} catch (SQLException e) {
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		    // The extra Redis connection is closed after JDBC and before the keys are deleted.
		    if(null != redisConnection) {
		    	redisConnection.close();
		    }
			
			// delete cache key
			if(StringUtils.isNotBlank(resultKey)) {
				TestCommUtil.deleteAllKey(resultKey);
			}
			
			// delete version
			if(null != vuck) {
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}
	
	/**
	 * Uses LONG_QUERY_SQL_ID and bumps the versions as checkDirtyTest does, then waits 2 s and
	 * expects the stale read to report REDIS rather than REDIS_DB before the concurrent reads run.
	 */
	@Test
	public void checkLongQueryTest() {
		
		Connection conn = null;
		TestRedisHAConnection redisConnection = null;
		String resultKey = null;
		VersionUpdateCheckKey vuck = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		List<Object> binds = new ArrayList<Object>();
		RowKeyList rowKeys = new RowKeyList();
		
		try {
			redisConnection = new TestRedisHAConnection();
			
			conn = getConnection();
			rowKeys.setSqlId(LONG_QUERY_SQL_ID);
			rowKeys.addRowKeys(CAT_ID,  ALBUM_ID);
			resultKey = rowKeys.getResultKey();
			
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);
			
			// check before key clear
			Assert.assertNull(cache.getLastHostName());
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
			
			// change version for dirty status
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);
			
			try {
				// Two-second pause between marking the entry dirty and reading it again; the REDIS
				// expectation below is checked only after this wait.
				Thread.sleep(2000L);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			
			List<CustomVO> list2 = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list2);
			Assert.assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
			
			try {
				// Another 10 s pass before the workers start, so this test takes at least about 2
				// + 10 + 3 = 15 s.
				Thread.sleep(10000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// run multi thread
			List<Exception> exceptions = runMultiThreadsAndWait(list, cache, conn, binds,rowKeys, vuck, null);
			
			if(0 < exceptions.size()) {
				for(Exception e : exceptions) {
					System.out.println("Exceptions:"+e.getLocalizedMessage());
				}
				Assert.assertTrue(false);
			}
			
			// check last host name
			Assert.assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		} catch (SQLException e) {
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		    if(null != redisConnection) {
		    	redisConnection.close();
		    }
			
			// delete cache key
			if(StringUtils.isNotBlank(resultKey)) {
				TestCommUtil.deleteAllKey(resultKey);
			}
			
			// delete version
			if(null != vuck) {
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}
	
	/**
	 * With ERROR_SQL_ID the seeding read is expected to report USERDB. Passing USERDB to the
	 * helper makes every worker check the cache type on each read too, and the last host name must
	 * still be null at the end.
	 */
	@Test
	public void checkNoSqlErrorTest() {
	
		Connection conn = null;
		String resultKey = null;
		VersionUpdateCheckKey vuck = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		List<Object> binds = new ArrayList<Object>();
		RowKeyList rowKeys = new RowKeyList();
		
		try {
			conn = getConnection();
			rowKeys.setSqlId(ERROR_SQL_ID);
			rowKeys.addRowKeys(CAT_ID,  ALBUM_ID);
			resultKey = rowKeys.getResultKey();
			
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);
			
			// check before key clear
			Assert.assertNull(cache.getLastHostName());
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
			
			// run multi thread
			List<Exception> exceptions = runMultiThreadsAndWait(list, cache, conn, binds,rowKeys, vuck, NosqlCacheType.USERDB);
			
			if(0 < exceptions.size()) {
				for(Exception e : exceptions) {
					System.out.println("Exceptions:"+e.getLocalizedMessage());
				}
				Assert.assertTrue(false);
			}
			
			// check last host name
			Assert.assertNull(cache.getLastHostName());
			
		} catch (SQLException e) {
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			// delete cache key
			if(StringUtils.isNotBlank(resultKey)) {
				TestCommUtil.deleteAllKey(resultKey);
			}
			
			// delete version
			if(null != vuck) {
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Two updateWithCacheVersion calls must each return the executor's 1. Workers then check that
	 * every version number read now is exactly one above its value after the first call.
	 */
	@Test
	public void updateWithCacheVersionTest() {
		Connection conn = null;
		TestRedisHAConnection redisConnection = null;
		VersionUpdateCheckKey vuck = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		List<Object> binds = new ArrayList<Object>();
		
		try {
			redisConnection = new TestRedisHAConnection();
			conn = getConnection();
			
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);
			
			// check before key clear
			Assert.assertNull(cache.getLastHostName());
			
			int result = cache.updateWithCacheVersion(new VersionExecutor(), binds, vuck);
			Assert.assertEquals(1, result);
			
			List<Long> prevList = new ArrayList<Long>();
			// Snapshot taken after the first update; workers compare element by element, relying
			// on getRedisVersionTuples returning tuples in the same order on each call.
			for(VersionTuple tuple : redisConnection.getCurrentVersion(vuck).getRedisVersionTuples()) {
				prevList.add(tuple.getVersionNumber());
			}
			
			result = cache.updateWithCacheVersion(new VersionExecutor(), binds, vuck);
			Assert.assertEquals(1, result);
			
			List<Long> updatedList = new ArrayList<Long>();
			for(VersionTuple tuple : redisConnection.getCurrentVersion(vuck).getRedisVersionTuples()) {
				updatedList.add(tuple.getVersionNumber());
			}
			
			Assert.assertEquals(prevList.size(), updatedList.size());
			
			// run multi thread
			List<Exception> exceptions = new Vector<Exception>();
			// Start of the worker window, taken before any worker is launched.
			long startTime = System.currentTimeMillis();
			
			// Workers check only while under 3000 - 200 = 2800 ms have passed since startTime;
			// after that, each call just sleeps 10 ms.
			long runningTime = 3000;
			long toleranceTime = 200;

			// vuck is assigned more than once in this method, so the anonymous class needs this
			// separate final copy to capture it.
			final VersionUpdateCheckKey finalVuck = vuck;
			
			TestCommUtil.startMultiThreadsAndWait(runningTime, 80, new MultiOperationExecutor() {
				@Override
				public void execute() {
					TestRedisHAConnection redisHAConnection = null;
					try {
						// Each call opens and closes its own connection instead of sharing
						// redisConnection, so no Redis connection object is used by two threads.
						redisHAConnection = new TestRedisHAConnection();
						
                        if (System.currentTimeMillis()-startTime < runningTime - toleranceTime) {
                        	List<Long> updatedList = new ArrayList<Long>();
							for(VersionTuple tuple : redisHAConnection.getCurrentVersion(finalVuck).getRedisVersionTuples()) {
								updatedList.add(tuple.getVersionNumber());
							}
							
							if (prevList.size() != updatedList.size())
								exceptions.add(new NosqlCacheException(NosqlCacheException.ECODE_COMMON_ERROR, "Data not matched"));	
							
							for (int i = 0; i < prevList.size(); i++) {
								// prevList.get(i) + 1 is a long, so the Long from updatedList is
								// unboxed and compared by value, not by reference; for example, 41
								// after the first update must read 42 now.
								if (prevList.get(i) + 1 != updatedList.get(i))
									exceptions.add(new NosqlCacheException(NosqlCacheException.ECODE_COMMON_ERROR, "Data not matched"));	
							}
                        }
                        // Short pause between calls, taken whether or not the window is still
                        // open.
                        Thread.sleep(10);
					} catch (InterruptedException e) {
						exceptions.add(e);
					} catch (NosqlCacheException e) {
						exceptions.add(e);
					} finally {
						if(null != redisHAConnection) {
							redisHAConnection.close();
						}
					}
				}
			});
			
			if(0 < exceptions.size()) {
				for(Exception e : exceptions) {
					System.out.println("Exceptions:"+e.getLocalizedMessage());
				}
				Assert.assertTrue(false);
			}
			
			// check last host name
			Assert.assertTrue(cache.getLastHostName().startsWith(MASTER_PREFIX));
			
		} catch (SQLException e) {
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		    if(null != redisConnection) {
		    	redisConnection.close();
		    }
			
			// delete version
			if(null != vuck) {
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}
	
	
	// - private method
	private List<Exception> runMultiThreadsAndWait(final List<CustomVO> list,
			final TestNosqlResultCache cache, final Connection conn,
			final List<Object> binds, final RowKeyList rowKeys, final VersionUpdateCheckKey vuck, final NosqlCacheType type) {
		
		// Vector's methods are synchronized, so worker threads can add to it concurrently; the
		// same list is returned to the caller.
		final List<Exception> exceptions = new Vector<Exception>();
		final long startTime = System.currentTimeMillis();
		
		// Same window as in updateWithCacheVersionTest: a call at 2850 ms elapsed fails 2850 <
		// 3000 - 200, so it skips the read and only sleeps.
		long runningTime = 3000;
		long toleranceTime = 200;
		
		TestCommUtil.startMultiThreadsAndWait(runningTime, 80, new MultiOperationExecutor() {
            @SuppressWarnings("unchecked")
			@Override
            public void execute() {
                try {
                	
                    if (System.currentTimeMillis()-startTime < runningTime - toleranceTime) {
                    	// All workers share the one cache, connection, binds, rowKeys and vuck
                    	// passed in; each call wraps that same connection in a new
                    	// ServiceExecutor.
                    	List<CustomVO> result = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
                    	
                    	// The cache type is checked only when the caller passes one; null, as the
                    	// Redis read tests pass, skips the check.
                    	if (null != type && type != cache.getLastExecutionCacheType())
            				exceptions.add(new NosqlCacheException(NosqlCacheException.ECODE_COMMON_ERROR, "Data not matched"));	
                    	
                    	// Size, then both fields of every row, are compared with the seeding list
                    	// by position; StringUtils.equals counts two nulls as equal.
                    	if (list.size() != result.size()) {
            				exceptions.add(new NosqlCacheException(NosqlCacheException.ECODE_COMMON_ERROR, "Data not matched"));	
                    	}
                    	
                    	for(int i = 0; i < list.size(); i++) {
                    		CustomVO a = list.get(i);
                    		CustomVO b = result.get(i);
                    		
                    		if(!StringUtils.equals(a.seriesNo, b.seriesNo)) {
                    			exceptions.add(new NosqlCacheException(NosqlCacheException.ECODE_COMMON_ERROR, "Data not matched"));	
                    		}
                    		
                    		if(!StringUtils.equals(a.seriesYn, b.seriesYn)) {
                    			exceptions.add(new NosqlCacheException(NosqlCacheException.ECODE_COMMON_ERROR, "Data not matched"));	
                    		}
                    	}
                    }
                    
                    Thread.sleep(10);
                } catch (SQLException e) {
                    // Checked exceptions from the read or the sleep are stored, not rethrown, so
                    // one failing call does not stop other calls from running.
                    exceptions.add(e);
                } catch (InterruptedException e) {
                    exceptions.add(e);
                } catch (NosqlCacheException e) {
					exceptions.add(e);
				}
            }
		});
		
		// An empty list means every read made inside the window matched the seeding list.
		return exceptions;
	}
}
