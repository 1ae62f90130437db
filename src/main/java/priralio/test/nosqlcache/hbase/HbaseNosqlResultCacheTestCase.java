/*
 * Runs a JDBC-backed query through TestNosqlResultCache and checks which NosqlCacheType each call
 * reports as its last execution source. Every test first points HBaseConnectionPool at
 * TestHBaseConnection, then opens a JDBC connection with getConnection and wraps it in an executor
 * whose execute runs the fixed QUERY and maps each row to a value object. A separate
 * HBaseHAConnection lets tests write cache values and bump versions directly, and its finally
 * block deletes the row named by the same RowKeyList, so one test's cache row does not reach the
 * next. The first three tests expect InvalidParameterException when one key part is left unset;
 * the rest follow hit, refresh, version-change and corrupted-value sequences through several
 * calls.
 */
package priralio.test.nosqlcache.hbase;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CacheableExecutor;
import priralio.nosqlcache.NosqlCacheType;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.VersionUpdateExcutor;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseConnectionPool;
import priralio.nosqlcache.hbase.HBaseHAConnection;
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.hbase.stub.TestHBaseConnection;
import priralio.test.nosqlcache.redis.stub.TestNosqlResultCache;

import org.junit.Assert;
import org.junit.Test;

/**
 * Holds no per-test state beyond the static key parts and query, so each test builds its own
 * cache, connections, RowKeyList and VersionUpdateCheckKey from scratch.
 */
public class HbaseNosqlResultCacheTestCase {
	
	static String SA_ID = "M01034562320";
	static String STB_MAC = "0098.8810.910a";
	static String BUY_DATE = "20150423113135";
	static String PRODUCT_ID = "M01126SA09PPV00HD200";
	static String SA_INDEX = "0";
	/**
	 * Sql id used by most tests. It is the first of the three key parts that checkSqlIdTest,
	 * checkSaIdTest and checkStbMacTest each leave out once.
	 */
	static String SQL_ID = "TestCase_getHbase001_20150521_0001";
	/**
	 * Only checkLongQueryTest uses this sql id, and its expectations after version bumps and a ten
	 * second wait differ from those under SQL_ID.
	 */
	static String LONG_QUERY_SQL_ID = "TestCaseLong_getHbase001_20150521_0001";
	/**
	 * checkNoSqlErrorTest sets this as the sql id and expects the very first call to report USERDB
	 * instead of HBASE_DB.
	 */
	public static String ERROR_SQL_ID = "TestCaseError_getHbase001_20150521_0001";
	
	/**
	 * Has no bind markers, so the rows it returns depend only on its literals; both list methods
	 * run it unchanged, whatever the binds list holds.
	 */
	static String QUERY = "SELECT nvl(cp_use_yn, 'N') AS CP_USE_YN, \n"
			+ "       TO_CHAR(NVL(A.buy_amt, 0)) AS BUYING_PRICE, \n"
			+ "       NVL(A.expired_date, '') AS EXPIRED_DATE, \n"
			+ "       NVL(A.genre_name, '') AS GENRE_NAME \n"
			+ "  FROM PT_VO_BUY_FVOD A \n"
			+ " WHERE A.sa_id = '500035318966'\n"
			+ "       AND A.buy_date = '20150423113135'\n"
			+ "       AND A.product_id = 'M01126SA09PPV00HD200'\n"
			+ "       AND A.P_IDX_SA = '0'";
	
	/**
	 * Filled by column position from QUERY's four columns in getCustomList;
	 * checkConsistencyDiffDataTest edits BUYING_PRICE of a returned element before writing the
	 * list back as cache bytes.
	 */
	public static class CustomVO implements Serializable {
		private static final long serialVersionUID = 1L;
		String CP_USE_YN;
		String BUYING_PRICE;
		String EXPIRED_DATE;
		String GENRE_NAME;	
	}
	
	/**
	 * Same four columns as CustomVO under different field names and serialVersionUID;
	 * checkClassCurreuptedTest requests it under row keys that already hold a CustomVO result.
	 */
	public static class CustomVO2 implements Serializable {
		private static final long serialVersionUID = 2L;
		String CP_USE_YN2;
		String BUYING_PRICE2;
		String EXPIRED_DATE2;
		String GENRE_NAME2;	
	}
	
	/**
	 * Adapter handed to getCachedResult: execute yields the rows and getReturnType names CustomVO
	 * as their element class.
	 */
	class ServiceExecutor implements CacheableExecutor<CustomVO> {
		/**
		 * Borrowed from the test, which closes it in its finally block; the executor never closes
		 * it.
		 */
		Connection conn = null;
		
		public ServiceExecutor(Connection conn) {
			this.conn = conn;			
		}

		@Override
		public List<CustomVO> execute(List<Object> parameters) throws SQLException {
			// The binds list is turned into an array only to match getCustomList's signature.
			return getCustomList(conn, parameters.toArray());
		}

		@Override
		public Class<CustomVO> getReturnType() {
			return CustomVO.class;
		}
		
	}
	
	/**
	 * Prepares QUERY on the given connection and adds one CustomVO per result row, columns 1 to 4
	 * in order. An empty result gives an empty list, not null. Any SQLException propagates after
	 * the finally block has closed the result set and statement; the connection stays open for the
	 * caller.
	 */
	public List<CustomVO> getCustomList(Connection conn, Object[] parameters) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<CustomVO> list = new ArrayList<CustomVO>();
		try {
			stmt = conn.prepareStatement(QUERY);
			rs = stmt.executeQuery();			
			
			while(rs.next()) {
				CustomVO vo = new CustomVO();
				vo.CP_USE_YN = rs.getString(1);
				vo.BUYING_PRICE = rs.getString(2);
				vo.EXPIRED_DATE = rs.getString(3);
				vo.GENRE_NAME = rs.getString(4);
				list.add(vo);
			}
		} finally {
			// The null checks cover prepareStatement or executeQuery throwing before rs or stmt is
			// assigned; the result set is closed before the statement that produced it.
			if(null != rs) {
				rs.close();
			}
			if(null != stmt) {
				stmt.close();
			}
		}		
		
		return list;
	}
	
	/**
	 * Same role as ServiceExecutor but reports CustomVO2, giving the cache a second return type
	 * for the same row keys.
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
	 * Mirrors getCustomList column for column, filling CustomVO2 instead; close order and
	 * empty-result behaviour are the same.
	 */
	public List<CustomVO2> getCustom2List(Connection conn, Object[] parameters) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<CustomVO2> list = new ArrayList<CustomVO2>();
		try {
			stmt = conn.prepareStatement(QUERY);
			rs = stmt.executeQuery();			
			
			while(rs.next()) {
				CustomVO2 vo = new CustomVO2();
				vo.CP_USE_YN2 = rs.getString(1);
				vo.BUYING_PRICE2 = rs.getString(2);
				vo.EXPIRED_DATE2 = rs.getString(3);
				vo.GENRE_NAME2 = rs.getString(4);
				list.add(vo);
			}
		} finally {
			if(null != rs) {
				rs.close();
			}
			if(null != stmt) {
				stmt.close();
			}
		}		
		
		return list;
	}
	
	/**
	 * Returns 1 without touching any database, so updateWithCacheVersionTest can check that this
	 * count comes back unchanged through updateWithCacheVersion.
	 */
	class VersionExecutor implements VersionUpdateExcutor {

		@Override
		public int execute(List<Object> parameters) throws SQLException {
			return 1;
		}
		
	}
	
	/**
	 * Opens a JDBC connection through DriverManager. On SQLException it prints the stack trace and
	 * returns null, which is why every test null-checks conn before closing it.
	 */
	public Connection getConnection() {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:oracle:thin:@203.0.113.10:1521:mylgtb", "voduser", "<DB_PASSWORD>");
		} catch (SQLException e) {
			e.printStackTrace();			
		} 
		
		return conn;
	}
	
	/**
	 * Leaves the sql id unset while sa id, stb mac and row keys are present. Only
	 * InvalidParameterException passes; a normal return reaches assertTrue(false), and
	 * SQLException or NosqlCacheException fail too.
	 */
	@Test
	public void checkSqlIdTest() {
		// Set at the start of every test because tests share no setup method and JUnit does not
		// fix their order.
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			conn = getConnection();
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			
			// Reached only if getCachedResult returns instead of throwing, which this test counts
			// as a failure.
			Assert.assertTrue(false);
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(true);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same shape as checkSqlIdTest but with the sa id left unset, so InvalidParameterException is
	 * the only passing outcome.
	 */
	@Test
	public void checkSaIdTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			
			Assert.assertTrue(false);
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(true);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same shape again, with the stb mac left unset.
	 */
	@Test
	public void checkStbMacTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			
			Assert.assertTrue(false);
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(true);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sets all three key parts and one row key group on a fresh row, so the first lookup is
	 * expected to report HBASE_DB.
	 */
	@Test
	public void createEmptyValueTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			// Created before getConnection so the finally block can still delete the row if the
			// JDBC connection fails.
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				// The delete has its own try so a failing delete still lets close run and does not
				// mask the test's own result.
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Same as createEmptyValueTest, but the version key holds a second tuple with a different
	 * table and a single key value; the first call is still expected to report HBASE_DB.
	 */
	@Test
	public void createEmptyValueWithRedisTableTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			// Second tuple: one key value instead of three, showing that addVersionTuple accepts a
			// varying number of keys per table.
			vuck.addVersionTuple("PT_VO_CATEGORY", "T0072");
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Three identical lookups on one row expect HBASE_DB, then USERDB, then HBASE, which are the
	 * first three steps of the cycle traced in checkConsistencySameDataTest.
	 */
	@Test
	public void getValueTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
			}
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
			}
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
			}
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {			
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Like getValueTest, but the current version is bumped three times between the first and
	 * second lookups. The second lookup then expects HBASE_DB, where getValueTest's second lookup
	 * with no bumps expects USERDB.
	 */
	@Test
	public void checkDirtyTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
			}
			
			// Each call is made with the same key; the test only depends on the version having
			// changed after the first lookup, not on the count of three.
			connection.updateCurrentVersion(vuck);
			connection.updateCurrentVersion(vuck);
			connection.updateCurrentVersion(vuck);
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
			}
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Makes 101 lookups, i from 0 to 100 inclusive. Traced: i=0 gives HBASE_DB; i=1 and i=10, 20,
	 * ..., 100 give USERDB, eleven calls in all; every other i gives HBASE, 89 calls. For example,
	 * i=15 expects HBASE and i=30 expects USERDB.
	 */
	@Test
	public void checkConsistencySameDataTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			// The bound is inclusive, so i=100 runs and lands on the every-tenth USERDB branch.
			for(int i=0; i<=100; i++) {
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				
				if(0 == i) {
					// first call creates the cache
					Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
				} else if(1 == i || 0 == (i % 10)) {
					// second call and every 10th call are checked against the db
					Assert.assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
				} else {
					// otherwise read from hbase
					Assert.assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
				}				
			}
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Same 101-call loop, but at i=2 the stored value is overwritten with altered data. Expected
	 * sources: i=0 HBASE_DB, i=1 USERDB, i=2 unchecked, i=3 to 9 HBASE, then USERDB for i=10 and
	 * every later i, 91 calls in all.
	 */
	@Test
	public void checkConsistencyDiffDataTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			
			for(int i=0; i<=100; i++) {
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				
				// The i=2 branch is tested before the USERDB branch and asserts no cache type, so
				// that call's source is never checked.
				if(0 == i) {					
					// first call creates the cache
					Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
				} else if(2 == i) {
					// overwrite the cached value with different data
					CacheValue cv = new CacheValue(rowKeys);
					// Built from the same rowKeys, so updateCacheValue replaces the entry that
					// getCachedResult reads, not a separate one.
					cv.setAvailiable(true);
					// Edits the first element of the list just returned; list.get(0) throws
					// IndexOutOfBoundsException, which none of the catch clauses handle, if QUERY
					// returned no row.
					list.get(0).BUYING_PRICE = "asdlkfnasdlknflqkwnflkwen";
					cv.setCachedInfo(TypeConverter.toBytes(list));
					cv.setCachedVersion(vuck);
					// Written with usage count 2 and the current vuck as its version, so only the
					// payload bytes differ from what the cache would have stored.
					cv.setUsageCount(2L);
					
					connection.updateCacheValue(cv);	
				} else if(1 == i || 0 == (i % 10) || 10 < i) {
					// from the 10th call on, results come from the db
					Assert.assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
				} else {
					// 3~9, read from hbase
					Assert.assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
				}
				
			}
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Uses LONG_QUERY_SQL_ID. After three version bumps the second lookup expects HBASE, where
	 * checkDirtyTest under SQL_ID expects HBASE_DB, and a third lookup after a ten second sleep
	 * still expects HBASE.
	 */
	@Test
	public void checkLongQueryTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(LONG_QUERY_SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
			}
			
			connection.updateCurrentVersion(vuck);
			connection.updateCurrentVersion(vuck);
			connection.updateCurrentVersion(vuck);
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
			}
			
			// wait for 10 seconds
			try { Thread.sleep(10000L); } catch (InterruptedException e) { e.printStackTrace(); }
			
			{
				// Reached after the sleep; an interrupt during the sleep only prints its stack
				// trace, so this call still runs, possibly earlier than ten seconds.
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE, cache.getLastExecutionCacheType());
			}
		
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Caches a CustomVO result, then asks for CustomVO2 under the same row keys and version; both
	 * calls expect HBASE_DB, where getValueTest's second call with the same executor type expects
	 * USERDB.
	 */
	@Test
	public void checkClassCurreuptedTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list);
			Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
			
			// Assigned to a List<CustomVO2> because getCachedResult's element type follows the
			// executor passed in.
			List<CustomVO2> list2 = cache.getCachedResult(new ServiceExecutor2(conn), binds, rowKeys, vuck);
			Assert.assertNotNull(list2);
			Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Stores a cache value whose bytes come from a String instead of a list of CustomVO, then
	 * expects the next lookup to report HBASE_DB, as its own comment states.
	 */
	@Test
	public void checkValueCurreuptedTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
			}
			
			{
				// Marked available with the current version and usage count 100, so only the
				// payload differs from a valid entry for these keys.
				CacheValue cv = new CacheValue(rowKeys);
				cv.setAvailiable(true);
				cv.setCachedInfo(TypeConverter.toBytes("curreupt Data"));
				cv.setCachedVersion(vuck);
				cv.setUsageCount(100L);
				
				connection.updateCacheValue(cv);
			}
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				// corrupted cache value -> query from db
				Assert.assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
			}
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * With ERROR_SQL_ID as the sql id, the first lookup is expected to report USERDB, not the
	 * HBASE_DB that a fresh row under SQL_ID gets.
	 */
	@Test
	public void checkNoSqlErrorTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		RowKeyList rowKeys = new RowKeyList();		
				
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();
			rowKeys.setSqlId(ERROR_SQL_ID);
			rowKeys.setSaId(SA_ID);
			rowKeys.setStbMac(STB_MAC);
			rowKeys.addRowKeys(BUY_DATE, PRODUCT_ID, SA_INDEX);
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			{
				List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);
				Assert.assertNotNull(list);
				// nosql error -> query from db
				Assert.assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
			}
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				try { connection.deleteRow(rowKeys); } catch (Exception ignored) {/*ignored*/}
				connection.close();
			}
		}
	}
	
	/**
	 * Builds no RowKeyList, so the finally block only closes the connections. It calls
	 * updateWithCacheVersion twice and reads the current version numbers after each call,
	 * requiring each tuple's number to rise by exactly one. For example, a tuple at 7 after the
	 * first update must read 8 after the second.
	 */
	@Test
	public void updateWithCacheVersionTest() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		Connection conn = null;
		HBaseHAConnection connection = null;
		TestNosqlResultCache cache = new TestNosqlResultCache();
		
		List<Object> binds = new ArrayList<Object>();
		
		try {
			connection = new HBaseHAConnection();
			conn = getConnection();						
			
			VersionUpdateCheckKey vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_BUY_FVOD", SA_ID, BUY_DATE, PRODUCT_ID);
			
			// VersionExecutor returns 1, and the assertion expects that same count back from
			// updateWithCacheVersion.
			int result = cache.updateWithCacheVersion(new VersionExecutor(), binds, vuck);
			// The int result widens to long, so assertEquals(long, long) is the overload used.
			Assert.assertEquals(1L, result);
			
			List<Long> prevList = new ArrayList<Long>();
			// Snapshot taken after the first update, so the comparison measures only the second
			// update.
			for(VersionTuple tuple : connection.getCurrentVersion(vuck).getHbaseVersionTuples()) {
				prevList.add(Long.valueOf(tuple.getVersionNumber()));
			}
			
			// update again
			result = cache.updateWithCacheVersion(new VersionExecutor(), binds, vuck);
			Assert.assertEquals(1L, result);
			
			List<Long> updatedList = new ArrayList<Long>();
			for(VersionTuple tuple : connection.getCurrentVersion(vuck).getHbaseVersionTuples()) {
				updatedList.add(Long.valueOf(tuple.getVersionNumber()));
			}
			
			// Checked before the loop so that updatedList.get(i) stays in range for every index of
			// prevList.
			Assert.assertEquals(prevList.size(), updatedList.size());
			
			// update version seq must updated
			for(int i=0; i<prevList.size(); i++) {
				// Compares by position, so it depends on getHbaseVersionTuples returning tuples in
				// the same order on both reads.
				Assert.assertEquals(prevList.get(i).longValue() + 1L, updatedList.get(i).longValue());
			}			
		} catch (SQLException e) {			
			Assert.assertTrue(false);
		} catch (InvalidParameterException e) {
			Assert.assertTrue(false);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		} finally {
			if(null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != connection) {				
				connection.close();
			}
		}
	}
}
