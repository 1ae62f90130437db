/*
 * Tests the HBase-backed cache through a stub connection class installed in HBaseConnectionPool.
 * Each cache test seeds a row with createCacheValue and checks it through an HBaseHAConnection. It
 * then has startMultiThreadsAndWait drive a MultiOperationExecutor that calls getValidCachedResult
 * and records a boolean or an exception into shared Vector lists. After the run the row is
 * deleted, and the test fails on any recorded exception, on no recorded outcome, or on any false
 * outcome. Tests that call updateCurrentVersion before the run expect dirty results, the others
 * clean ones, and the last test sets the stub's isBlocking flag and expects the version update to
 * throw.
 */
package priralio.test.nosqlcache.hbase;

import java.util.List;
import java.util.Vector;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CommonCache;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseConnectionPool;
import priralio.nosqlcache.hbase.HBaseHAConnection;
import priralio.nosqlcache.hbase.backuprepo.DatabaseBackupRepository;
import priralio.nosqlcache.util.CacheSelector;
import priralio.test.nosqlcache.MultiOperationExecutor;
import priralio.test.nosqlcache.MultiThreadTestCase;
import priralio.test.nosqlcache.hbase.stub.TestHBaseConnection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HbaseCacheTestCase extends MultiThreadTestCase
{	
	@Before
	public void before() {
		
		// isBlocking is a static flag on the stub, so a true value left by
		// testVersionUpdateWithHbaseError would carry into later tests in the same JVM; resetting
		// it before each test means every test starts with it false.
		TestHBaseConnection.isBlocking = false;
		
	}

	@Test
	public void testGetValidCachedResultWithinUnchangedVersion()
	{
		// The implementation class is static pool state, so each test sets it itself rather than
		// depending on the order tests run in.
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int threadCount = 1;
		int runningPeriod = 3000;
		// Vector is synchronized, so executor runs can append to these lists while the test thread
		// later iterates them.
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		HBaseHAConnection connection = null;
		try {
			String sqlId = "TestCase_getHbase001_20150416_0001";
			String saId = "M01000001234";
			String stbMac = "0098.8810.910a";
			final RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
			final VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
			// The flag is the negation of hasPersonalTable, the same expression later passed to
			// CacheSelector.getCommonCache, so the key variant and the selected cache follow one
			// value.
			rowKeys.setRedisKey(!versions.hasPersonalTable);
			
			createCacheValue(sqlId, saId, stbMac);
			connection = new HBaseHAConnection();
			// Reads the seeded row directly; the four asserts require a present, available,
			// uncorrupted, non-dirty value before any executor run starts.
			CacheValue newOne = connection.getCacheValue(rowKeys);
			Assert.assertTrue(newOne.isAvailiable());
			Assert.assertTrue(newOne.isExistInCache());
			Assert.assertTrue(!newOne.isCurrupted());
			Assert.assertTrue(!newOne.isDirty());
			
			// Runs the executor with threadCount 1 for a runningPeriod of 3000; the returned
			// transaction count is only printed at the end.
			long transactionCount = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor(){
	
				@Override
				public void execute()
				{
					CommonCache cache = null;
					try {
						cache = CacheSelector.getCommonCache(!versions.hasPersonalTable);
						CacheValue cachedResult = cache.getValidCachedResult(rowKeys, versions);
						// A missing row is recreated and read again, so absence is not recorded as
						// an outcome.
						if(!cachedResult.isExistInCache()) {
							createCacheValue(sqlId, saId, stbMac);
							cachedResult = cache.getValidCachedResult(rowKeys, versions);
						}
						// With an unchanged version a dirty value is a failure; it is recorded as
						// false for the test thread to assert after the run.
						if (cachedResult.isDirty()) {
							successes.add(false);
						}
						else {
							successes.add(true);
						}
					}
					catch (NosqlCacheException nce) {
						nce.printStackTrace();
						exceptions.add(nce);
					}
					catch (Exception e) {
						e.printStackTrace();
						exceptions.add(e);
					}
					finally {
						// Each run closes the CommonCache it obtained, even when the read throws.
						if (cache != null) cache.close();
					}
	
				}
	
			});
			
			// The row is deleted before the asserts, so a failing assertion does not leave it
			// behind for other tests.
			connection.deleteRow(rowKeys);

			// Any recorded exception fails the test after its message is printed; an empty
			// successes list also fails, so a run that recorded no operation cannot pass.
			if (exceptions.size() > 0) {
				for (Exception e : exceptions) {
					System.out.println(e.getMessage());
				}
				Assert.assertTrue(false);
			}
			if (successes.size() > 0) {
				for (boolean success : successes) {
					Assert.assertTrue(success);
				}
			}
			else {
				Assert.assertTrue(false);
			}
			
			Assert.assertTrue(true);
			System.out.println("------------> with " + threadCount + " thread, Transactions :" + transactionCount);
		}
		catch (NosqlCacheException nce) {
			Assert.assertTrue(false);
		}
		finally {
			// The connection is closed even when an assertion has failed.
			if (connection != null) connection.close();
		}
	}

	@Test
	public void testGetValidCachedResultWithinChangedVersion()
	{
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int threadCount = 1;
		int runningPeriod = 3000;
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		// Declared final because the executor captures it along with saId and stbMac when it
		// recreates a missing row.
		final String sqlId = getDifferentSqlId();
		final String saId = "M01000001234";
		final String stbMac = "0098.8810.910a";
		final RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);

		HBaseHAConnection connection = null;
		try {
			final VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
			rowKeys.setRedisKey(!versions.hasPersonalTable);
			connection = new HBaseHAConnection();
			
			createCacheValue(sqlId, saId, stbMac);
			CacheValue newOne = connection.getCacheValue(rowKeys);
			Assert.assertTrue(newOne.isAvailiable());
			Assert.assertTrue(newOne.isExistInCache());
			Assert.assertTrue(!newOne.isCurrupted());
			Assert.assertTrue(!newOne.isDirty());
			// Updating the current version after seeding makes the seeded value outdated, so this
			// test counts dirty results as success, the reverse of the first test.
			connection.updateCurrentVersion(versions);
			
			long transactionCount = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor(){
	
				@Override
				public void execute()
				{
					CommonCache cache = null;
					try {
						cache = CacheSelector.getCommonCache(!versions.hasPersonalTable);
						// rowKeys is shared with the test thread and is set again on each run with
						// the same flag value.
						rowKeys.setRedisKey(!versions.hasPersonalTable);
						CacheValue cachedResult = cache.getValidCachedResult(rowKeys, versions);
						if(!cachedResult.isExistInCache()) {
							createCacheValue(sqlId, saId, stbMac);
							cachedResult = cache.getValidCachedResult(rowKeys, versions);
						}
						// Each run updates the version again after reading, so later runs also
						// read against a version newer than the cached row.
						cache.updateCurrentVersion(versions);
						if (cachedResult.isDirty()) {
							successes.add(true);
						}
						else {
							successes.add(false);
						}
					}
					catch (NosqlCacheException nce) {
						nce.printStackTrace();
						exceptions.add(nce);
					}
					catch (Exception e) {
						e.printStackTrace();
						exceptions.add(e);
					}
					finally {
						if (cache != null) cache.close();
					}
	
				}
	
			});
			
			connection.deleteRow(rowKeys);

			if (exceptions.size() > 0) {
				for (Exception e : exceptions) {
					System.out.println(e.getMessage());
				}
				Assert.assertTrue(false);
			}
			if (successes.size() > 0) {
				for (boolean success : successes) {
					Assert.assertTrue(success);
				}
			}
			else {
				Assert.assertTrue(false);
			}
			
			Assert.assertTrue(true);
			System.out.println("------------> with " + threadCount + " thread, Transactions :" + transactionCount);
		}
		catch (NosqlCacheException nce) {
			Assert.assertTrue(false);
		}
		finally {
			if (connection != null) connection.close();
		}
	}

	@Test
	public void testGetValidCachedResultWithinUnchangedVersionAndMixedTables()
	{
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int threadCount = 1;
		int runningPeriod = 3000;
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		HBaseHAConnection connection = null;
		try {
			String sqlId = "lgvod129_m03_20150316_M34";
			String saId = "M01000001234";
			String stbMac = "0098.8810.910a";
			final RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
			final VersionUpdateCheckKey versions = getHbaseRedisMixedVersionKey(saId);
			rowKeys.setRedisKey(!versions.hasPersonalTable);
			
			connection = new HBaseHAConnection();
			// Any leftover row is deleted first, so the value read back is the one seeded just
			// below.
			connection.deleteRow(rowKeys);
			
			// This overload also takes the mixed version key, unlike the first two tests.
			createCacheValue(sqlId, saId, stbMac, versions);

			CacheValue newOne = connection.getCacheValue(rowKeys);
			Assert.assertTrue(newOne.isAvailiable());
			Assert.assertTrue(newOne.isExistInCache());
			Assert.assertTrue(!newOne.isCurrupted());
			Assert.assertTrue(!newOne.isDirty());
			
			long transactionCount = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor(){
	
				@Override
				public void execute()
				{
					CommonCache cache = null;
					try {
						cache = CacheSelector.getCommonCache(!versions.hasPersonalTable);
						CacheValue cachedResult = cache.getValidCachedResult(rowKeys, versions);
						if (cachedResult.isDirty()) {
							// The dirty value is printed before being recorded, since the later
							// assert reports only a bare false.
							System.out.println("ERROR:" + cachedResult);
							successes.add(false);
						}
						else {
							successes.add(true);
						}
					}
					catch (NosqlCacheException nce) {
						nce.printStackTrace();
						exceptions.add(nce);
					}
					catch (Exception aex) {
						aex.printStackTrace();
						exceptions.add(aex);
					}
					finally {
						if (cache != null) cache.close();
					}
	
				}
	
			});
			
			connection.deleteRow(rowKeys);

			if (exceptions.size() > 0) {
				for (Exception e : exceptions) {
					System.out.println(e.getMessage());
				}
				Assert.assertTrue(false);
			}
			if (successes.size() > 0) {
				for (boolean success : successes) {
					Assert.assertTrue(success);
				}
			}
			else {
				Assert.assertTrue(false);
			}
			
			Assert.assertTrue(true);
			System.out.println("------------> with " + threadCount + " thread, Transactions :" + transactionCount);
		}
		catch (NosqlCacheException nce) {
			Assert.assertTrue(false);
		}
		finally {
			if (connection != null) connection.close();
		}
	}

	@Test
	public void testGetValidCachedResultWithinChangedVersionAndMixedTables()
	{
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int threadCount = 1;
		int runningPeriod = 3000;
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		HBaseHAConnection connection = null;
		
		try {
			String sqlId = "lgvod129_m04_20150316_M34";
			String saId = "M01000001234";
			String stbMac = "0098.8810.910a";
			final RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
			final VersionUpdateCheckKey versions = getHbaseRedisMixedVersionKey(saId);
			rowKeys.setRedisKey(!versions.hasPersonalTable);
			
			createCacheValue(sqlId, saId, stbMac, versions);
			connection = new HBaseHAConnection();
			CacheValue newOne = connection.getCacheValue(rowKeys);
			Assert.assertTrue(newOne.isAvailiable());
			Assert.assertTrue(newOne.isExistInCache());
			Assert.assertTrue(!newOne.isCurrupted());
			Assert.assertTrue(!newOne.isDirty());
			// After this update the executor expects every read to be dirty; unlike the second
			// test it neither recreates a missing row nor updates the version again.
			connection.updateCurrentVersion(versions);
			
			long transactionCount = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor(){
	
				@Override
				public void execute()
				{
					CommonCache cache = null;
					try {
						cache = CacheSelector.getCommonCache(!versions.hasPersonalTable);
						CacheValue cachedResult = cache.getValidCachedResult(rowKeys, versions);
						if (cachedResult.isDirty()) {
							successes.add(true);
						}
						else {
							successes.add(false);
						}
					}
					catch (NosqlCacheException nce) {
						nce.printStackTrace();
						exceptions.add(nce);
					}
					catch (Exception e) {
						e.printStackTrace();
						exceptions.add(e);
					}
					finally {
						if (cache != null) cache.close();
					}
	
				}
	
			});
			
			connection.deleteRow(rowKeys);

			if (exceptions.size() > 0) {
				for (Exception e : exceptions) {
					System.out.println(e.getMessage());
				}
				Assert.assertTrue(false);
			}
			if (successes.size() > 0) {
				for (boolean success : successes) {
					Assert.assertTrue(success);
				}
			}
			else {
				Assert.assertTrue(false);
			}
			
			Assert.assertTrue(true);
			System.out.println("------------> with " + threadCount + " thread, Transactions :" + transactionCount);
		}
		catch (NosqlCacheException nce) {
			Assert.assertTrue(false);
		}
		finally {
			if (connection != null) connection.close();
		}
	}
	
	@Test
	public void testVersionUpdateWithHbaseError()
	{
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		HBaseHAConnection connection = null;		
		DatabaseBackupRepository backupRepository = null;
		VersionUpdateCheckKey versions = null;
		try {
			String sqlId = "lgvod129_m04_20150316_M34";
			String saId = "M01000001234";
			String stbMac = "0098.8810.910a";
			RowKeyList rowKeys = getDefaultRowKey(sqlId, saId, stbMac);
			versions = getHbaseRedisMixedVersionKey(saId);
			rowKeys.setRedisKey(!versions.hasPersonalTable);
			
			backupRepository = new DatabaseBackupRepository();
			// Clears any stored version in the backup repository so the comparison after the
			// failed update is not affected by an earlier run.
			backupRepository.deleteCurrentVersion(versions);
			
			// Set after the backup repository call, so the flag is on only for the
			// HBaseHAConnection created next; before() turns it off again for the following test.
			TestHBaseConnection.isBlocking = true;
			
			connection = new HBaseHAConnection();
			connection.updateCurrentVersion(versions);
			
			// Reached only if updateCurrentVersion did not throw; this AssertionError is not
			// caught by the NosqlCacheException handler below, so it fails the test.
			Assert.assertTrue(false);
		}
		catch (NosqlCacheException nce) {
			Assert.assertNotNull(backupRepository);
			// After the failed update, compareCurrentVersion for these versions must return 2.
			Assert.assertEquals(2L, backupRepository.compareCurrentVersion(versions));
		}
		finally {
			if (connection != null) connection.close();
			// backupRepository is assigned only after versions, so a non-null repository means
			// versions is set when the entry is deleted.
			if (backupRepository != null) backupRepository.deleteCurrentVersion(versions);
		}
	}
}
