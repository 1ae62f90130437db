/*
 * Runs JUnit scenarios against a result cache backed by Redis, with a JDBC database as the source
 * of truth. Each test builds a RowKeyList (a SQL id plus row keys) and a VersionUpdateCheckKey of
 * table and key tuples. It then calls getCachedResult with a CacheableExecutor that runs QUERY. It
 * asserts which source answered through getLastExecutionCacheType, and which host answered through
 * the prefix of getLastHostName. Several tests change Redis state directly, through
 * TestRedisHAConnection or TestCommUtil, to force the stale-version, tampered-value and
 * wrong-class paths. Every test deletes its result keys and version entries in finally, so the
 * next test starts from an empty store.
 */
package priralio.test.nosqlcache.redis.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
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
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.redis.stub.TestCommUtil;
import priralio.test.nosqlcache.redis.stub.TestNosqlResultCache;
import priralio.test.nosqlcache.redis.stub.TestRedisHAConnection;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * Holds no per-test fields. Each test creates its own TestNosqlResultCache, connection and keys,
 * and relies on the other tests' finally blocks to have cleared those same keys from the shared
 * store.
 */
public class RedisNosqlResultCacheTestCase {

	/**
	 * Host-name prefixes checked against getLastHostName. Read calls are expected to be answered
	 * by a host starting with SLAVE_PREFIX, and updateWithCacheVersion by one starting with
	 * MASTER_PREFIX.
	 */
	private static final String MASTER_PREFIX = "NSQLRM";
	private static final String SLAVE_PREFIX = "NSQLRS";

	/**
	 * CAT_ID and ALBUM_ID are the row-key values given to addRowKeys and to the version tuples.
	 * They equal the literals written inside QUERY, so the cache key and the rows read describe
	 * the same data.
	 */
	static String CAT_ID 	= "T0072";
	static String ALBUM_ID 	= "M0113CA023PPV00";
	static String SQL_ID 	= "TestCase_getRedis001_20150521_0001";
	/**
	 * LONG_QUERY_SQL_ID and ERROR_SQL_ID are the only inputs that differ between
	 * checkLongQueryTest and checkDirtyTest, and between checkNoSqlErrorTest and
	 * createEmptyValueTest. The different expected cache types therefore follow from the SQL id
	 * alone.
	 */
	static String LONG_QUERY_SQL_ID 	= "TestCaseLong_getRedis001_20150521_0001";
	public static String ERROR_SQL_ID 	= "TestCaseError_getRedis001_20150521_0001";

	/**
	 * The key values are written into the text with no bind markers. Both getCustomList and
	 * getCustom2List prepare this same statement and set no parameters.
	 */
	static String QUERY = "SELECT NVL(series_yn, 'N') SERIES_YN, \n"+
	"       SERIES_NO \n"+
	"  FROM PT_VO_CATEGORY A, \n"+
	"       PT_VO_CATEGORY_MAP B \n"+
	" WHERE A.category_id = TRIM('T0072') \n"+
	"       AND B.category_id = A.category_id \n"+
	"       AND B.contents_id = TRIM('M0113CA023PPV00') ";

	//Parsing 결과를 저장한다.
	public static class CustomVO implements Serializable{
		/**
		 * Holds SERIES_YN and SERIES_NO, which getCustomList reads from result columns 1 and 2. It
		 * is Serializable because lists of it are turned into cache bytes, as
		 * checkConsistencyDiffDataTest does through TypeConverter.toBytes.
		 */
		private static final long serialVersionUID = 1L;
		String seriesYn;
		String seriesNo;
	}

	//Parsing 결과를 저장한다.
	public static class CustomVO2 implements Serializable{
		/**
		 * Same two-string shape as CustomVO but a separate class with its own serial version.
		 * checkClassCurreuptedTest uses this to ask for an entry stored as CustomVO under a
		 * different element type.
		 */
		private static final long serialVersionUID = 2L;
		String seriesYn2;
		String seriesNo2;
	}

	/**
	 * Executor passed to getCachedResult. getReturnType reports CustomVO as the element class, and
	 * execute runs getCustomList on the connection captured at construction.
	 */
	class ServiceExecutor implements CacheableExecutor<CustomVO>{

		/**
		 * Supplied by the test and never closed here; the test's finally block closes it after all
		 * calls that use this executor.
		 */
		Connection conn = null;

		public ServiceExecutor(Connection connection){
			this.conn = connection;
		}

		@Override
		public Class<CustomVO> getReturnType() {
			return CustomVO.class;
		}

		public List<CustomVO> execute(List<Object> parameters)
		throws SQLException {
			return getCustomList(conn, parameters.toArray());
		}
	}

	/**
	 * Runs QUERY and maps each row to a new CustomVO in result order. It returns an empty list,
	 * never null, when no row matches. The parameters array is not read. A SQLException from
	 * prepare, execute or getString propagates to the caller after the finally block has run.
	 */
	public List<CustomVO> getCustomList(Connection conn, Object[] parameters) throws SQLException{
		PreparedStatement stmt 	= null;
		ResultSet 	  rs 	= null;

		List<CustomVO> list = new ArrayList<CustomVO>();

		try{
			stmt = conn.prepareStatement(QUERY);

			rs = stmt.executeQuery();

			while(rs.next()){
				CustomVO vo = new CustomVO();

				vo.seriesYn 	 = rs.getString(1);
				vo.seriesNo 	 = rs.getString(2);

				list.add(vo);
			}
		}
		finally{
			// The result set is closed before its statement. Each null check covers a failure in
			// prepareStatement or executeQuery that left the variable unassigned.
			if(null != rs){
				rs.close();
			}
			if(null != stmt){
				stmt.close();
			}
		}
		return list;
	}

	/**
	 * Twin of ServiceExecutor that reports CustomVO2 and maps rows through getCustom2List. Given
	 * the same rowKeys and vuck, it reaches the same cache entry with a different declared type.
	 */
	class ServiceExecutor2 implements CacheableExecutor<CustomVO2>{

		Connection conn = null;

		public ServiceExecutor2(Connection connection){
			this.conn = connection;
		}

		@Override
		public Class<CustomVO2> getReturnType() {
			return CustomVO2.class;
		}

		public List<CustomVO2> execute(List<Object> parameters)
		throws SQLException {
			return getCustom2List(conn, parameters.toArray());
		}
	}

	/**
	 * Same flow as getCustomList, but fills CustomVO2 objects, so one query can produce lists of
	 * either class.
	 */
	public List<CustomVO2> getCustom2List(Connection conn, Object[] parameters) throws SQLException{
		PreparedStatement stmt 	= null;
		ResultSet 	  rs 	= null;

		List<CustomVO2> list = new ArrayList<CustomVO2>();

		try{
			stmt = conn.prepareStatement(QUERY);

			rs = stmt.executeQuery();

			while(rs.next()){
				CustomVO2 vo = new CustomVO2();

				vo.seriesYn2 	= rs.getString(1);
				vo.seriesNo2 	= rs.getString(2);

				list.add(vo);
			}
		}
		finally{
			if(null != rs){
				rs.close();
			}
			if(null != stmt){
				stmt.close();
			}
		}

		return list;
	}

	/**
	 * Does no database work and always returns 1. updateWithCacheVersionTest expects
	 * updateWithCacheVersion to pass that value back unchanged.
	 */
	class VersionExecutor implements VersionUpdateExcutor{

		public int execute(List<Object> parameters)
		throws SQLException {
			//Do Nothing...
			return 1;
		}
	}

	/**
	 * PD 서버 정보 입력
	 */
	public Connection getConnection(){
		// On SQLException the trace is printed and null is returned. Callers then pass that null
		// into the executors, and a database call through it fails inside getCustomList.
		Connection conn = null;

		try {
			conn = DriverManager.getConnection("jdbc:oracle:thin:@203.0.113.10:1521:testdb", "dbuser", "PASSWORD_PLACEHOLDER");
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return conn;
	}

	/**
	 * Runs without setSqlId. The call is expected to throw InvalidParameterException. Returning
	 * normally, or throwing SQLException or another NosqlCacheException, reaches an
	 * assertTrue(false) and fails the test.
	 */
	@Test
	public void checkSqlIdTest() {

		Connection 				conn 	= null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			// The key is captured before the cache call so that finally can delete whatever was
			// written under it, even when the call throws.
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			// A fresh cache has reported no host yet. Later tests read this value again after
			// their calls to see which server answered.
			assertNull(cache.getLastHostName());

			//sqlId가 없으므로 Parameter Exception이 발생한다.
			cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);

			// Reached only when getCachedResult returns instead of throwing.
			assertTrue(false);
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(true);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// Deletes only what was created: keys when a non-blank result key was built, and
			// versions when vuck exists. A failure before those assignments skips the matching
			// delete.
			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * First call on an empty store: the result must be non-null, reported as REDIS_DB, and
	 * answered from a host starting with SLAVE_PREFIX.
	 */
	@Test
	public void createEmptyValueTest() {

		Connection 				conn 	= null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			//최초 실행이므로 empty Cache가 설정되며 결과는 정상 실행된다. (cacheType은 REDIS_DB)
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Three identical calls on one key trace the entry's life: REDIS_DB when it is first written,
	 * USERDB on the second call, and REDIS from the third call on.
	 */
	@Test
	public void getValueTest() {

		Connection 				conn 	= null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			//최초 실행이므로 empty Cache가 설정되며 결과는 정상 실행된다. (cacheType은 REDIS_DB)
			List<CustomVO> list = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			//empty Cache를 이용하므로 두번째 수행은 DB 수행에 의해 결과가 나오고 그 결과를 사용하여 Cache 정보를 갱신한다. (cacheType은 USERDB)
			List<CustomVO> list2 = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list2);

			assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());

			//세번째 수행부터는 Cache로 부터 결과를 가져온다. (cacheType은 REDIS)
			List<CustomVO> list3 = cache.getCachedResult(new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list3);

			assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * After the first call stores an entry, the current version is moved away from the cached one.
	 * Here the second call is expected to report REDIS_DB, where getValueTest's second call
	 * reports USERDB.
	 */
	@Test
	public void checkDirtyTest() {

		Connection 				conn		= null;
		TestRedisHAConnection	redisConnection = null;
		String 					resultKey 	= null;
		VersionUpdateCheckKey 	vuck  		= null;

		TestNosqlResultCache 	cache 		= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			// A direct Redis connection, separate from the cache, used only to change versions. It
			// is closed in finally after the database connection.
			redisConnection = new TestRedisHAConnection();
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			//최초 실행이므로 empty Cache가 설정되며 결과는 정상 실행된다. (cacheType은 REDIS_DB)
			List<CustomVO> list = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			//버전을 변경해 캐시를 무효로 만든다.
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);

			//현재 버전과 캐쉬된 버전이 달라졌으므로 DB를 이용하며 캐시 정보를 갱신시킨다.(cacheType은 REDIS_DB가 된다.)
			List<CustomVO> list2 = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list2);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != redisConnection){
				redisConnection.close();
			}

			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Makes 101 calls, i = 0 to 100, on one unchanged key. i = 0 expects REDIS_DB. i = 1 and each
	 * multiple of 10 from 10 to 100 expect USERDB, which is 11 calls. The remaining 89 calls
	 * expect REDIS.
	 */
	@Test
	public void checkConsistencySameDataTest() {

		Connection 				conn 	= null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			for(int i=0; i<=100; i++){
				
				List<CustomVO> list = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

				assertNotNull(list);

				// The i = 0 case must be tested first, because 0 % 10 is also 0 and would
				// otherwise take the USERDB branch.
				if(0 == i ){
					assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
				}
				else if(1 == i || 0 == i%10 ){
					assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
				}
				else{
					assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
				}				
			}

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Like checkConsistencySameDataTest, but at i = 2 the stored entry is replaced with altered
	 * data. i = 3 to 9 (7 calls) still expect REDIS. Every call from i = 10 to 100 (91 calls)
	 * expects USERDB. Nothing is asserted at i = 2.
	 */
	@Test
	public void checkConsistencyDiffDataTest() {

		Connection 				conn 	= null;
		TestRedisHAConnection	redisConnection = null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 	= new ArrayList<Object>();
		RowKeyList 	rowKeys = new RowKeyList();

		try{
			redisConnection = new TestRedisHAConnection();
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());
			
			for(int i=0; i<=100; i++){
				
				List<CustomVO> list = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

				assertNotNull(list);

				if(0 == i){

					assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());
				}
				else if(2 == i){
					//수행 중간에 캐쉬 데이터를 변경시켜 조작한다.
					CacheValue cv = new CacheValue(rowKeys);
					// The entry is marked usable so that the altered bytes, not an empty value,
					// are what the next reads find.
					cv.setAvailiable(true);

					// Alters the first row of the list just returned, so the query must return at
					// least one row here, or get(0) throws IndexOutOfBoundsException.
					list.get(0).seriesNo = "asdlkfnasdlknflqkwnflkwen";

					// Stores the altered list as bytes, tagged with the current vuck version and a
					// usage count of 2, and then writes it to every cache host through
					// updateAllCacheValue.
					cv.setCachedInfo(TypeConverter.toBytes(list));
					cv.setCachedVersion(vuck);
					cv.setUsageCount(2);

					//Cache 정보를 조작하여 비정상 데이터로 셋팅한다. - 다음 수행부터는 이 데이터가 사용된다.
					TestCommUtil.updateAllCacheValue(cv);
					
				}
				else if(1 == i || 0 == i%10 || 10 < i){
					// Because 10 < i is part of this condition, every i from 10 to 100 lands here.
					// Only i = 3 to 9 fall through to the REDIS branch.
					assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
				}
				else{
					assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
				}				
			}

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != redisConnection){
				redisConnection.close();
			}

			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Same version bump as checkDirtyTest but with LONG_QUERY_SQL_ID. The stale entry is still
	 * expected to answer (REDIS) both right after the bump and after a 10 second wait.
	 */
	@Test
	public void checkLongQueryTest() {

		Connection 				conn 	= null;
		TestRedisHAConnection	redisConnection = null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			redisConnection = new TestRedisHAConnection();
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(LONG_QUERY_SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			//최초 실행이므로 empty Cache가 설정되며 결과는 정상 실행된다. (cacheType은 REDIS_DB)
			List<CustomVO> list = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			//버전을 변경해 캐시를 무효로 만든다.
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);
			redisConnection.updateCurrentVersion(vuck);

			//현재 버전과 캐쉬된 버전이 달라졌지만 오래 걸리는 조회이다.
			List<CustomVO> list2 = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list2);

			//이전 캐시정보를 이용하게 된다. (cacheType은 REDIS)
			assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());

			try {
				// 10000 ms is 10 seconds. An interrupt is only printed, so the third call can run
				// before the full wait has passed.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//10초 대기 후 다시 조회한다. 따라서 REDIS로 부터 조회된다.
			List<CustomVO> list3 = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list3);

			assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != redisConnection){
				redisConnection.close();
			}

			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * The entry is first written through ServiceExecutor as CustomVO. Reading it back with
	 * ServiceExecutor2, which asks for CustomVO2 on the same keys, is expected to report REDIS_DB
	 * rather than a cache hit.
	 */
	@Test
	public void checkClassCurreuptedTest() {

		Connection 				conn 	= null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{

			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			//conn, SQL_ID, binds, rowKeys, vuck에 따른 Result Key를 이용하여 캐쉬 정보를 업데이트 한다.
			List<CustomVO> list = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			//다른 Class 형으로 조회하므로 DB를 이용하여 캐시 정보를 갱신한다. (cacheType은 REDIS_DB)
			List<CustomVO2> list2 = cache.getCachedResult( new ServiceExecutor2(conn), binds, rowKeys, vuck);

			assertNotNull(list2);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Replaces the cached bytes with those of a plain String, marked usable, at the current
	 * version, with a usage count of 100. The next CustomVO read must still return a non-null list
	 * and report REDIS_DB.
	 */
	@Test
	public void checkValueCurreuptedTest() {

		Connection 				conn 	= null;
		TestRedisHAConnection	redisConnection = null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			redisConnection = new TestRedisHAConnection();
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			//conn, SQL_ID, binds, rowKeys, vuck에 따른 Result Key를 이용하여 캐쉬 정보를 업데이트 한다.
			List<CustomVO> list = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			//그 다음 수행에서 보여지는 결과가 변경되기 위해 쓰기연산을 수행한다.
			CacheValue cv = new CacheValue(rowKeys);
			cv.setAvailiable(true);

			cv.setCachedInfo(TypeConverter.toBytes("curreupt Data"));
			cv.setCachedVersion(vuck);
			cv.setUsageCount(100);

			//Cache 정보를 업데이트 시킨다.
			TestCommUtil.updateAllCacheValue(cv);

			//하지만 Class 형 데이터를 받을 수 없는 케이스 조작 되어 정상 처리가 된다.
			List<CustomVO> list2 = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list2);

			assertEquals(NosqlCacheType.REDIS_DB, cache.getLastExecutionCacheType());

			assertTrue(cache.getLastHostName().startsWith(SLAVE_PREFIX));
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != redisConnection){
				redisConnection.close();
			}

			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * With ERROR_SQL_ID the first call must still return a list, report USERDB, and leave
	 * getLastHostName null, meaning no cache host was recorded for the call.
	 */
	@Test
	public void checkNoSqlErrorTest() {

		Connection 				conn 	= null;
		String 					resultKey = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();
		RowKeyList	 rowKeys 		= new RowKeyList();

		try{
			conn = getConnection();

			// RowKey를 생성한다.
			rowKeys.setSqlId(ERROR_SQL_ID);
			rowKeys.addRowKeys(CAT_ID, ALBUM_ID);
			resultKey = rowKeys.getResultKey();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			List<CustomVO> list = cache.getCachedResult( new ServiceExecutor(conn), binds, rowKeys, vuck);

			assertNotNull(list);

			assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());

			assertNull(cache.getLastHostName());
		}
		catch(SQLException e){
			assertTrue(false);
		}
		catch(InvalidParameterException e){
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{

			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if(StringUtils.isNotBlank(resultKey)){
				TestCommUtil.deleteAllKey(resultKey);
			}

			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}

	/**
	 * Calls updateWithCacheVersion twice and snapshots the version numbers after each call. Every
	 * tuple must grow by exactly one between the snapshots, and the last host must start with
	 * MASTER_PREFIX. No result key is built here.
	 */
	@Test
	public void updateWithCacheVersionTest(){

		Connection 				conn 	= null;
		TestRedisHAConnection	redisConnection = null;
		VersionUpdateCheckKey 	vuck  	= null;

		TestNosqlResultCache 	cache 	= new TestNosqlResultCache();

		List<Object> binds 			= new ArrayList<Object>();

		try{
			redisConnection = new TestRedisHAConnection();
			conn = getConnection();

			// Version Update를 위한 대상 Table을 정의한다.
			vuck = new VersionUpdateCheckKey();
			vuck.addVersionTuple("PT_VO_CATEGORY", CAT_ID);
			vuck.addVersionTuple("PT_VO_CATEGORY_MAP", CAT_ID, ALBUM_ID);

			assertNull(cache.getLastHostName());

			int result = cache.updateWithCacheVersion(new VersionExecutor(), binds, vuck);

			assertEquals(1, result);

			List<Long> prevList 	= new ArrayList<Long>();
			List<Long> updatedList  = new ArrayList<Long>();

			// The first snapshot is taken after one update, so the comparison measures only the
			// second call's effect, whatever the first call did to missing versions.
			Iterator<VersionTuple> iter = redisConnection.getCurrentVersion(vuck).getRedisVersionTuples().iterator();

			while(iter.hasNext()){
				VersionTuple tuple = iter.next();
				prevList.add(tuple.getVersionNumber());
			}

			result = cache.updateWithCacheVersion(new VersionExecutor(), binds, vuck);

			assertEquals(1, result);

			iter = redisConnection.getCurrentVersion(vuck).getRedisVersionTuples().iterator();

			while(iter.hasNext()){
				VersionTuple tuple = iter.next();
				updatedList.add(tuple.getVersionNumber());
			}

			// Tuples are paired by index, which assumes getRedisVersionTuples lists them in the
			// same order each time it is read.
			assertEquals(prevList.size(), updatedList.size());

			for(int i=0; i<prevList.size(); i++){
				// For example, 4 before must be 5 after. prevList.get(i)+1 is a primitive long,
				// and longValue makes the second argument one too, so the assertEquals(long, long)
				// overload is chosen.
				assertEquals(prevList.get(i)+1, updatedList.get(i).longValue());
			}

			assertTrue(cache.getLastHostName().startsWith(MASTER_PREFIX));

		}
		catch (SQLException e) {
			assertTrue(false);
		} 
		catch (InvalidParameterException e) {
			assertTrue(false);
		}
		catch (NosqlCacheException e) {
			assertTrue(false);
		}
		finally{
			if(null != conn){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(null != redisConnection){
				redisConnection.close();
			}

			// With no result key in this test, only the version entries for vuck need removing.
			if(null != vuck){
				TestCommUtil.deleteCurrentAllVersion(vuck);
			}
		}
	}
	
}
