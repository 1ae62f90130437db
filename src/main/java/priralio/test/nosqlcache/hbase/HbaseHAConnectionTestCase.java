/*
 * Exercises HBaseHAConnection under concurrent load, with HBaseConnectionPool switched to the
 * TestHBaseConnection class before each test. Each test hands a MultiOperationExecutor to the
 * inherited startMultiThreadsAndWait, with a running time in milliseconds and a thread count, and
 * prints the long it returns as the transaction count. Workers record problems in shared Vector
 * lists of exceptions and success flags, and the test thread checks these only after the run: any
 * recorded exception fails the test, and nine of the tests also need at least one success and no
 * false flag. The abnormal cases register node 2 for failure and use isFailedPeriod and
 * isSuccessPeriod to judge whether a region-failed error came at an expected time.
 */
package priralio.test.nosqlcache.hbase;

import java.util.List;
import java.util.Vector;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseConnectionPool;
import priralio.nosqlcache.hbase.HBaseHAConnection;
import priralio.nosqlcache.util.StopWatch;
import priralio.nosqlcache.util.TypeConverter;
import priralio.test.nosqlcache.MultiOperationExecutor;
import priralio.test.nosqlcache.MultiThreadTestCase;
import priralio.test.nosqlcache.hbase.stub.TestHBaseConnection;

import org.junit.Assert;
import org.junit.Test;

/**
 * Extends MultiThreadTestCase for startMultiThreadsAndWait and for the id, key and result-set
 * helpers that the tests call unqualified.
 */
public class HbaseHAConnectionTestCase extends MultiThreadTestCase {
	
	@Test
	public void testHBaseHAConnectionWithinMaximumThread() {
		// The pool is told which connection class to use before any HBaseHAConnection is built;
		// every test repeats this, so the setting holds whatever order the tests run in.
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		StopWatch sw = new StopWatch();
		
		// Runs 50 workers for 3000 ms. Each execution only opens and closes one HBaseHAConnection,
		// so the printed count measures connection churn without any cache traffic.
		final long expected = startMultiThreadsAndWait(3000, 50, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				try {
					connection = new HBaseHAConnection();
				} catch(Exception e) {
					// Any exception from the constructor becomes an assertion failure inside the
					// worker; connection then stays null, so the finally block skips close.
					Assert.assertEquals(true, false);
				} finally {
					// Closing in finally means the connection is released even when the body
					// throws, so no execution keeps a connection past its own run.
					if(connection != null) {
						connection.close();
					}
				}				
			}
		});
		
		System.out.println("------------> with 50 thread, Transactions :" + expected);
	}
	
	@Test
	public void testHBaseHAConnectionOverMaximumThread() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		// Same open-and-close body as the test above, but with 200 workers for 5000 ms, four times
		// the thread count of the 50-thread test.
		final long expected = startMultiThreadsAndWait(5000, 200, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				try {
					connection = new HBaseHAConnection();
				} catch(Exception e) {
					Assert.assertEquals(true, false);
				} finally {
					if(connection != null) {
						connection.close();
					}
				}				
			}
		});
		
		System.out.println("------------> with 200 thread, Transactions :" + expected);
	}
	
	@Test
	public void testHBaseHAConnectionWithIncrementalThreadNumbers() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		// threadCount takes 10, 40, 70, 100, 130, 160 and 190, and 220 fails the bound, so there
		// are seven runs with a 3000 ms running time each.
		for(int threadCount = 10 ; threadCount < 200 ; threadCount += 30) {
			
			final long expected = startMultiThreadsAndWait(3000, threadCount, new MultiOperationExecutor() {
				@Override
				public void execute() {
					HBaseHAConnection connection = null;
					try {
						connection = new HBaseHAConnection();
					} catch(Exception e) {
						Assert.assertEquals(true, false);
					} finally {
						if(connection != null) {
							connection.close();
						}
					}				
				}
			});
			
			System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
		}
	}
	
	
	@Test
	public void testGetCacheValueInNormalCase() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);		
		int threadCount = 50;
		int waitingTime = 3000;
		// Vector's synchronized add lets all workers append at the same time; the test thread
		// reads the list only after startMultiThreadsAndWait returns.
		final List<Exception> exceptions = new Vector<Exception>();
				
		final long expected = startMultiThreadsAndWait(waitingTime, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				try {
					connection = new HBaseHAConnection();
					// The ids come from the inherited helpers and the MAC is fixed;
					// getDefaultRowKey combines all three into the key used for both the write and
					// the read.
					String sqlId = getDifferentSqlId();
					String saId = getNextSaId();
					String stbMac = "00-98-88-11-91";
					
					// The row is written before it is read, so the read below has a value to find.
					createCacheValue(sqlId, saId, stbMac);
					
					RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					
					// The row key's Redis flag is set to the negation of hasPersonalTable from the
					// version key for the same saId; every data test sets it this way before using
					// the connection.
					resultKey.setRedisKey( !versions.hasPersonalTable );
					
					// The value read back must be present, not dirty, and hold the same result set
					// as getDefaultResultSet; each mismatch adds its own exception naming the
					// result key.
					CacheValue value = connection.getCacheValue( resultKey );							
					if( value.isExistInCache() != true )
						exceptions.add( new Exception(resultKey.getResultKey() + " doesn't exist.") );
					if( value.isDirty() != false)
						exceptions.add( new Exception(resultKey.getResultKey() + " is dirty.") );						
					if( TypeConverter.isSameResultSet(value.getCachedInfo(), getDefaultResultSet()) == false )
						exceptions.add( new Exception(resultKey.getResultKey() + " hasn't same result.") );
					
					// The row is deleted only when every call above returned; if one throws, the
					// catch just records the exception and the row stays.
					connection.deleteRow(resultKey);
					
				} catch(Exception e) {
					exceptions.add(e);
				} finally {
					if(connection != null) {
						connection.close();
					}
				}				
			}
		});
		
		// Messages from all workers are printed before the single assertTrue(false), so one run
		// shows every failing key rather than only the first.
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}
		
		// Reached only when no exception was recorded; this test keeps no success list, so a run
		// with no executions at all also passes.
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	
	// true while well inside the fail window, narrowed by the tolerance on both ends
	static boolean isFailedPeriod(long failStartTime, long failEndTime, int tolerance) {
		long currentTime = System.currentTimeMillis();
		// Worked example: with failStartTime 10000, failEndTime 20000 and tolerance 2000, this is
		// true only for times 12001 to 17999. If the window is 4000 ms or shorter, it is never
		// true.
		return currentTime > (failStartTime + tolerance) && currentTime < (failEndTime - tolerance);
	}
	
	// true while well outside the fail window, widened by the tolerance on both ends
	static boolean isSuccessPeriod(long failStartTime, long failEndTime, int tolerance) {
		long currentTime = System.currentTimeMillis();
		// With the same numbers this is true before 8000 or after 22000. Times from 8000 to 12000
		// and from 18000 to 22000 satisfy neither check, leaving margins where an outcome is
		// judged by neither rule.
		return currentTime < (failStartTime - tolerance) || currentTime > (failEndTime + tolerance); 
	}	
	
	
	@Test
	public void testGetCacheValueInShardBlocking() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		int failTimeAfterStarting = 1000;
		// The window length is the configured half-down retry interval converted from seconds to
		// milliseconds. The tolerance trims 2000 ms off each end, so an interval of 4 seconds or
		// less makes isFailedPeriod never true, and this test then cannot record a success.
		int failPeriod = Configuration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec() * 1000;
		int failNode = 2;
		
		// The timestamps are taken on the test thread before the workers start. failStartTime and
		// failEndTime are final so the anonymous executor can read them.
		long startTime = System.currentTimeMillis();
		
		final long failStartTime = startTime + failTimeAfterStarting;
		final long failEndTime = failStartTime + failPeriod;		
		final int tolerance = 2000;
		
		// These are static calls, so the fail settings are shared by every connection and carry
		// over between tests unless cleared first.
		TestHBaseConnection.clearRegionFailNode();
		TestHBaseConnection.setFailPeriod(failPeriod);		
		// Node 2 matches the node number the workers compare against, and 1000 equals
		// failTimeAfterStarting, which was used to compute failStartTime.
		TestHBaseConnection.addRegionFailNode(2, 1000);
				
		int threadCount = 50;
		int runningPeriod = 12000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		// successes gets true only from the catch branch below, when a node-2 key fails well
		// inside the window. A normal read adds nothing, so the run must see at least one expected
		// region failure to pass.
		final List<Boolean> successes = new Vector<Boolean>();
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				
				String sqlId = getDifferentSqlId();
				String saId = getNextSaId();
				String stbMac = "00-98-88-11-91";
				
				// The row key is built outside the try so the catch blocks can still map its shard
				// key to a node number.
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
				
				try {
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					resultKey.setRedisKey( !versions.hasPersonalTable );
							
					connection = new HBaseHAConnection();
					
					// Any NosqlCacheException thrown in this try body, whether from creating the
					// row or from reading it, reaches the region-failure handler below.
					createCacheValue(sqlId, saId, stbMac);					
					
					CacheValue value = connection.getCacheValue( resultKey );					
					// A read that succeeds is itself a failure when it happens well inside the
					// window for a key whose shard maps to node 2, because such reads are expected
					// to be blocked. Reads in the tolerance margins are not judged.
					if( isFailedPeriod(failStartTime, failEndTime, tolerance) && (TestHBaseConnection.getNodeNumberFromShardKey(resultKey.getShardKey()) == 2)) {
						exceptions.add( new Exception(resultKey.getResultKey() + " should be blocked. but it doesn't.") );
					}
					if( value.isExistInCache() != true )
						exceptions.add( new Exception(resultKey.getResultKey() + " doesn't exist.") );
					if( value.isDirty() != false )
						exceptions.add( new Exception(resultKey.getResultKey() + " is dirty.") );
					if( TypeConverter.isSameResultSet(value.getCachedInfo(), getDefaultResultSet()) == false ){
						exceptions.add( new Exception(resultKey.getResultKey() + " hasn't same result.") );
					}
					
					connection.deleteRow(resultKey);
					
				} catch(NosqlCacheException nce) {
					// Only the region-failed error code may be expected; any other
					// NosqlCacheException is recorded as a failure.
					if( nce.getErrorCode() != NosqlCacheException.ECODE_HBASE_REGION_FAILED ) {
						exceptions.add(nce);
					} else {
						try {
							// A region failure counts as a success only when it falls well inside
							// the window and the key maps to node 2. Clearly outside the window it
							// is only printed, and in the 2000 ms margins it is ignored, so
							// neither case records a failure.
							if( isFailedPeriod(failStartTime, failEndTime, tolerance) && TestHBaseConnection.getNodeNumberFromShardKey(resultKey.getShardKey()) == 2 ) {
								successes.add( true );
							} else {
								if( isSuccessPeriod(failStartTime, failEndTime, tolerance)) {
									System.out.println("Failed Result Key:" + resultKey);
		                            System.out.println("Block Start Time :" + failStartTime);
		                            System.out.println("Block End Time :" + failEndTime);
		                            System.out.println("Failed Time :" + System.currentTimeMillis());									
								}
							}
						} catch(NosqlCacheException nce2) {
							// getNodeNumberFromShardKey can throw NosqlCacheException. That
							// records both an exception and a false flag, and either one fails the
							// test.
							exceptions.add( nce2 );
							successes.add( false );
						}
					}
				} catch(Exception e) {					
					exceptions.add(e);
				} finally {
					if(connection != null) {
						connection.close();
					}
				}
			}
		});
		
		if(exceptions.size() > 0) {			
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		// Every flag must be true and the list must not be empty, so a run in which no expected
		// outcome was observed does not pass.
		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testGetCurrentVersionInNormalCase() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
					
		int threadCount = 50;
		int runningPeriod = 12000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				// Every worker uses the same fixed sqlId, saId and MAC, so all threads read and
				// update the version for the same key.
				String sqlId = "TestCase_getHbase001_20150316_0001";
				String saId = "M01000000000";
				String stbMac = "0098.8810.910a";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);				
				
				try {
					connection = new HBaseHAConnection();
					
					VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);			
					resultKey.setRedisKey( !versionKey.hasPersonalTable );
					
					// first get
					connection.getCurrentVersion( versionKey );
					
					// updateCurrentVersion takes the key filled by the first get. A fresh key read
					// afterwards must not equal it, or the update is recorded as failed.
					connection.updateCurrentVersion( versionKey );
					
					VersionUpdateCheckKey newVersion = getDefaultVersionKey(saId);
					// newVersion is a new key for the same saId, filled by a second
					// getCurrentVersion call after the update.
					connection.getCurrentVersion( newVersion );
					
					// The comparison relies on VersionUpdateCheckKey.equals, so an execution
					// succeeds only if that method sees a difference between the values read
					// before and after the update.
					if( versionKey.equals( newVersion ) ) {
						exceptions.add( new Exception("The update version of table failed. current vesion number -----" + newVersion ) );
					} else {
						successes.add( true );
					}
				
				} catch(NosqlCacheException nce) {
					exceptions.add(nce);					
				} catch(Exception e) {
					exceptions.add(e);
				} finally {
					if(connection != null) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testGetCurrentVersionInAbnormalCase() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int failTimeAfterStarting = 1000;
		// The fail window is set up as in the shard-blocking test. Here a normal execution also
		// adds a success, so the run can pass even if no region failure is ever seen.
		int failPeriod = Configuration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec() * 1000;
		int failNode = 2;
		
		long startTime = System.currentTimeMillis();
		
		final long failStartTime = startTime + failTimeAfterStarting;
		final long failEndTime = failStartTime + failPeriod;		
		final int tolerance = 2000;
		
		TestHBaseConnection.clearRegionFailNode();
		TestHBaseConnection.setFailPeriod(failPeriod);		
		TestHBaseConnection.addRegionFailNode(2, 1000);
				
		int threadCount = 50;
		int runningPeriod = 12000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				String sqlId = "TestCase_getHbase001_20150316_0001";
				// saId comes from getNextSaId rather than the fixed value of the normal case. The
				// shard key of the row key built from it decides whether a region failure is
				// expected.
				String saId = getNextSaId();
				String stbMac = "0098.8810.910a";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
				
				try {
					connection = new HBaseHAConnection();
					
					VersionUpdateCheckKey versionKey = getDefaultVersionKey(saId);			
					resultKey.setRedisKey( !versionKey.hasPersonalTable );
					
					// first get
					connection.getCurrentVersion( versionKey );
					
					connection.updateCurrentVersion( versionKey );
					
					VersionUpdateCheckKey newVersion = getDefaultVersionKey(saId);
					connection.getCurrentVersion( newVersion );
					
					if( versionKey.equals( newVersion ) ) {
						exceptions.add( new Exception("The update version of table failed. current vesion number -----" + newVersion ) );
					} else {
						successes.add( true );
					}
				
				} catch(NosqlCacheException nce) {
					if( nce.getErrorCode() != NosqlCacheException.ECODE_HBASE_REGION_FAILED ) {
						exceptions.add(nce);
					} else {
						try {
							if( isFailedPeriod(failStartTime, failEndTime, tolerance) && TestHBaseConnection.getNodeNumberFromShardKey(resultKey.getShardKey()) == 2 ) {
								successes.add( true );
							} else {
								if( isSuccessPeriod(failStartTime, failEndTime, tolerance)) {
									System.out.println("Failed Result Key:" + resultKey);
		                            System.out.println("Block Start Time :" + failStartTime);
		                            System.out.println("Block End Time :" + failEndTime);
		                            System.out.println("Failed Time :" + System.currentTimeMillis());
								}
							}
						} catch(NosqlCacheException nce2) {
							exceptions.add( nce2 );
							successes.add( false );
						}
					}
				} catch(Exception e) {	
					exceptions.add(e);					
				} finally {
					if(connection != null) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testIncreaseUsageCountInNormalCase() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
					
		int threadCount = 50;
		int runningPeriod = 3000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				String sqlId = "TestCase_getHbase001_20150316_0001";
				String saId = "M01000000000";
				String stbMac = "0098.8810.910a";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);
				long usageCount = 0;
				CacheValue cachedResult = null;
				
				try {	
					connection = new HBaseHAConnection();										
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					
					resultKey.setRedisKey( !versions.hasPersonalTable );					
					
					cachedResult = connection.getCacheValue(resultKey);
					
					// The row is created only when the first read returns null, reports it missing
					// or reports it corrupted, and it is then read again. A later execution can
					// therefore reuse a row an earlier one made.
					if(cachedResult == null || cachedResult.isExistInCache() != true || cachedResult.isCurrupted() == true ) {
						System.out.println("Create new one.");
						createCacheValue(sqlId, saId, stbMac);						
						cachedResult = connection.getCacheValue(resultKey);
					} 
					
					// The count is taken before increaseUsageCount so the reread can be compared
					// with it; the check needs a strictly greater count.
					usageCount = cachedResult.getUsageCount();					
					connection.increaseUsageCount(cachedResult);					
					
					cachedResult = connection.getCacheValue( resultKey );					
					if( usageCount < cachedResult.getUsageCount() ){
						successes.add( true );
					} else {
						System.out.println("Cached Result :" + cachedResult);
						exceptions.add( new Exception("The usage count of new Cached Value should be greater than old cache. ----- Cache value is ------" + cachedResult.getUsageCount()) );
					}
				} catch(NosqlCacheException nce) {
					exceptions.add(nce);
				} catch(Exception e) {
	                e.printStackTrace();	
					exceptions.add(e);					
				} finally {
					if( connection != null ) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println("Exceptions:" + e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testIncreaseUsageCountInAbnormalCase() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int failTimeAfterStarting = 1000;
		int failPeriod = Configuration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec() * 1000;
		int failNode = 2;
		
		long startTime = System.currentTimeMillis();
		
		final long failStartTime = startTime + failTimeAfterStarting;
		final long failEndTime = failStartTime + failPeriod;		
		final int tolerance = 2000;
		
		TestHBaseConnection.clearRegionFailNode();
		TestHBaseConnection.setFailPeriod(failPeriod);		
		TestHBaseConnection.addRegionFailNode(2, 1000);
				
		int threadCount = 50;
		int runningPeriod = 12000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				String sqlId = "TestCase_getHbase001_20150316_0001";
				String saId = getNextSaId();
				String stbMac = "0098.8810.910a";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);	
				
				try {	
					connection = new HBaseHAConnection();										
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					
					resultKey.setRedisKey( !versions.hasPersonalTable );						
					CacheValue cached = connection.getCacheValue(resultKey);				
					
					// The row is created and read again only if the first read finds nothing
					// usable, the same rule as in the normal case.
					if(cached == null || cached.isExistInCache() != true || cached.isCurrupted() == true ) {
						createCacheValue(sqlId, saId, stbMac);	
						cached = connection.getCacheValue(resultKey);
					} 
					
					// The old count is kept for the strict comparison after the increase. A region
					// failure anywhere in these calls goes to the handler below instead.
					long usageCount = cached.getUsageCount();
					connection.increaseUsageCount(cached);					
					
					cached = connection.getCacheValue( resultKey );					
					if( usageCount < cached.getUsageCount() ){
						successes.add( true );
					} else {
						exceptions.add( new Exception("The usage count of new Cached Value should be greater than old cache. ----- Cache value is ------" + cached) );
					}
				} catch(NosqlCacheException nce) {
					if( nce.getErrorCode() != NosqlCacheException.ECODE_HBASE_REGION_FAILED ) {
						exceptions.add(nce);
					} else {
						try {
							if( isFailedPeriod(failStartTime, failEndTime, tolerance) && TestHBaseConnection.getNodeNumberFromShardKey(resultKey.getShardKey()) == 2 ) {
								successes.add( true );
							} else {
								if( isSuccessPeriod(failStartTime, failEndTime, tolerance)) {
									System.out.println("Failed Result Key:" + resultKey);
									System.out.println("Block Start Time :" + failStartTime);
									System.out.println("Block End Time :" + failEndTime);
									System.out.println("Failed Time :" + System.currentTimeMillis());																		
								}
							}
						} catch(NosqlCacheException nce2) {
							exceptions.add( nce2 );
							successes.add( false );
						}
					}
				} catch(Exception e) {
					exceptions.add(e);					
				} finally {
					if( connection != null ) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {				
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testUpdateCacheValueInNormalCase() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
					
		int threadCount = 50;
		int runningPeriod = 12000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				// Each execution uses its own sqlId from getDifferentSqlId with a fixed saId and
				// MAC, so workers write different rows.
				String sqlId = getDifferentSqlId();
				String saId = "123095912309";
				String stbMac = "00-98-88-11-90";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);		
				
				try {
					connection = new HBaseHAConnection();
										
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					resultKey.setRedisKey( !versions.hasPersonalTable );
					
					createCacheValue(sqlId, saId, stbMac);
					
					CacheValue cachedResult = connection.getCacheValue( resultKey );
					
					// This confirms the newly created row: not corrupted, present, available and
					// equal to the default result set. A mismatch is recorded, but the update
					// below still runs.
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || !cachedResult.isAvailiable() || !TypeConverter.isSameResultSet(cachedResult.getCachedInfo(), getDefaultResultSet())) {
						exceptions.add( new Exception("The creation of new Cached Value failed. ----- Cache value is ------" + cachedResult) );
					}
					
					// The in-memory value gets the other result set and is written back with
					// updateCacheValue; the reread must then hold that set with the same flags as
					// before.
					cachedResult.setCachedInfo( getOtherResultSet() );					
					connection.updateCacheValue( cachedResult );
					
					cachedResult = connection.getCacheValue( resultKey );
					
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || !cachedResult.isAvailiable() || !TypeConverter.isSameResultSet(cachedResult.getCachedInfo(), getOtherResultSet())) {
						exceptions.add( new Exception("The update of new Cached Value failed. ----- Cache value is ------" + cachedResult) );
					} else {
						successes.add( true );
					}
					
					// The row is removed only on the normal path; any exception thrown above skips
					// this deletion.
					connection.deleteRow(resultKey);	
					
				} catch(NosqlCacheException nce) {
					exceptions.add(nce);
				} catch(Exception e) {
					exceptions.add(e);
				} finally {
					if( connection != null ) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testUpdateCacheValueInAbnormalCase() {		
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int failTimeAfterStarting = 1000;
		int failPeriod = Configuration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec() * 1000;
		int failNode = 2;
		
		long startTime = System.currentTimeMillis();
		
		final long failStartTime = startTime + failTimeAfterStarting;
		final long failEndTime = failStartTime + failPeriod;		
		final int tolerance = 2000;
		
		TestHBaseConnection.setFailPeriod(failPeriod);
		TestHBaseConnection.clearRegionFailNode();	
		TestHBaseConnection.addRegionFailNode(2, 1000);
				
		int threadCount = 50;
		int runningPeriod = 12000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				String sqlId = getDifferentSqlId();
				String saId = "123095912309";
				String stbMac = "00-98-88-11-90";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);				
								
				try {
					connection = new HBaseHAConnection();
										
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					resultKey.setRedisKey( !versions.hasPersonalTable );
					
					// Creating the row can itself hit the region failure, which the handler below
					// then judges by time and node.
					createCacheValue(sqlId, saId, stbMac);
					
					CacheValue cachedResult = connection.getCacheValue( resultKey );
					
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || !cachedResult.isAvailiable() || !TypeConverter.isSameResultSet(cachedResult.getCachedInfo(), getDefaultResultSet())) {
						exceptions.add( new Exception("The creation of new Cached Value failed. ----- Cache value is ------" + cachedResult) );
					}
					
					cachedResult.setCachedInfo( getOtherResultSet() );					
					connection.updateCacheValue( cachedResult );					

					
					cachedResult = connection.getCacheValue( resultKey );
					
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || !cachedResult.isAvailiable() || !TypeConverter.isSameResultSet(cachedResult.getCachedInfo(), getOtherResultSet())) {
						exceptions.add( new Exception("The update of new Cached Value failed. ----- Cache value is ------" + cachedResult) );
					} else {
						successes.add( true );
					}
					
					// deleteRow runs only when every earlier call returned, so a region failure
					// leaves this execution's row in place.
					connection.deleteRow(resultKey);
				} catch(NosqlCacheException nce) {
					if( nce.getErrorCode() != NosqlCacheException.ECODE_HBASE_REGION_FAILED ) {
						exceptions.add(nce);
					} else {
						try {
							if( isFailedPeriod(failStartTime, failEndTime, tolerance) && TestHBaseConnection.getNodeNumberFromShardKey(resultKey.getShardKey()) == 2 ) {
								successes.add( true );
							} else {
								if( isSuccessPeriod(failStartTime, failEndTime, tolerance)) {
									System.out.println("Failed Result Key:" + resultKey);
									System.out.println("Block Start Time :" + failStartTime);
									System.out.println("Block End Time :" + failEndTime);
									System.out.println("Failed Time :" + System.currentTimeMillis());
								}
							}
						} catch(NosqlCacheException nce2) {
							exceptions.add( nce2 );
							successes.add( false );
						}
					}
				} catch(Exception e) {
					exceptions.add(e);
				} finally {
					if( connection != null ) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testMarkUnavaliableInNormaCase() {		
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);					
		int threadCount = 50;
		int runningPeriod = 5000;		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				String sqlId = getDifferentSqlId();
				String saId = "M01000000000";
				String stbMac = "0098.8810.910a";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);		
				
				try {
					connection = new HBaseHAConnection();					
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					resultKey.setRedisKey( !versions.hasPersonalTable );
					
					createCacheValue(sqlId, saId, stbMac);
					
					CacheValue cachedResult = connection.getCacheValue( resultKey );
					
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || !cachedResult.isAvailiable() || !TypeConverter.isSameResultSet(cachedResult.getCachedInfo(), getDefaultResultSet())) {
						exceptions.add( new Exception("The creation of new Cached Value failed. ----- Cache value is ------" + cachedResult) );
					}								
					
					// markUnavaliable must leave the row present and not corrupted but no longer
					// available. The reread checks exactly those three flags and does not compare
					// contents.
					connection.markUnavaliable(cachedResult);					
					
					cachedResult = connection.getCacheValue( resultKey );
					
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || cachedResult.isAvailiable()) {
						exceptions.add( new Exception("To mark unavailiable failed. ----- Cache value is ------" + cachedResult) );
					} else {
						successes.add( true );
					}
					
					connection.deleteRow(resultKey);					
					
				} catch(NosqlCacheException nce) {
					exceptions.add(nce);
				} catch(Exception e) {
                    e.printStackTrace();
					exceptions.add(e);
				} finally {
					if( connection != null ) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}
	
	@Test
	public void testMarkUnavaliableInAbnormalCase() {
		HBaseConnectionPool.setConnectionImplementationClass(TestHBaseConnection.class);
		
		int failTimeAfterStarting = 1000;
		int failPeriod = Configuration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec() * 1000;
		int failNode = 2;
		
		// Here the fail node is registered before startTime is read, so the window is measured
		// from a slightly later moment than in the other abnormal tests.
		TestHBaseConnection.clearRegionFailNode();
		TestHBaseConnection.setFailPeriod(failPeriod);		
		TestHBaseConnection.addRegionFailNode(2, 1000);
		
		long startTime = System.currentTimeMillis();
		
		final long failStartTime = startTime + failTimeAfterStarting;
		final long failEndTime = failStartTime + failPeriod;		
		final int tolerance = 2000;
		
				
		int threadCount = 50;
		int runningPeriod = 12000;
		
		final List<Exception> exceptions = new Vector<Exception>();
		final List<Boolean> successes = new Vector<Boolean>();
		
		final long expected = startMultiThreadsAndWait(runningPeriod, threadCount, new MultiOperationExecutor() {
			@Override
			public void execute() {
				HBaseHAConnection connection = null;
				String sqlId = getDifferentSqlId();
				String saId = getNextSaId();
				String stbMac = "0098.8810.910a";
				
				RowKeyList resultKey = getDefaultRowKey(sqlId, saId, stbMac);							
				
				try {
					connection = new HBaseHAConnection();
										
					VersionUpdateCheckKey versions = getDefaultVersionKey(saId);
					resultKey.setRedisKey( !versions.hasPersonalTable );
					
					createCacheValue(sqlId, saId, stbMac);
					
					CacheValue cachedResult = connection.getCacheValue( resultKey );
					
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || !cachedResult.isAvailiable() || !TypeConverter.isSameResultSet(cachedResult.getCachedInfo(), getDefaultResultSet())) {
						exceptions.add( new Exception("The creation of new Cached Value failed. ----- Cache value is ------" + cachedResult) );
					}								
					
					connection.markUnavaliable(cachedResult);					
					
					cachedResult = connection.getCacheValue( resultKey );
					
					// Passing this check adds no success, unlike in the normal case. Only an
					// expected region failure does, so the run fails unless at least one node-2
					// key is blocked well inside the window.
					if( cachedResult.isCurrupted() || !cachedResult.isExistInCache() || cachedResult.isAvailiable()) {
						exceptions.add( new Exception("To mark unavailiable failed. ----- Cache value is ------" + cachedResult) );
					}
					
					// The row is deleted only when no call threw; a region failure leaves it for
					// the catch block to judge.
					connection.deleteRow(resultKey);
				} catch(NosqlCacheException nce) {
					if( nce.getErrorCode() != NosqlCacheException.ECODE_HBASE_REGION_FAILED ) {
						exceptions.add(nce);
					} else {
						try {
							if( isFailedPeriod(failStartTime, failEndTime, tolerance) && TestHBaseConnection.getNodeNumberFromShardKey(resultKey.getShardKey()) == 2 ) {
								successes.add( true );
							} else {
								if( isSuccessPeriod(failStartTime, failEndTime, tolerance)) {
									System.out.println("Failed Result Key:" + resultKey);
									System.out.println("Block Start Time :" + failStartTime);
									System.out.println("Block End Time   :" + failEndTime);
									System.out.println("Failed Time      :" + System.currentTimeMillis());
								}
							}
						} catch(NosqlCacheException nce2) {
							exceptions.add( nce2 );
							successes.add( false );
						}
					}
				} catch(Exception e) {
					exceptions.add(e);
				} finally {
					if( connection != null ) {
						connection.close();
					}
				}				
			}
		});
		
		if(exceptions.size() > 0) {
			for(Exception e : exceptions) {
				System.out.println(e.getMessage());
			}
			Assert.assertTrue(false);
		}

		if( successes.size() > 0 ) {
			for(Boolean success : successes) {
				Assert.assertTrue(success);
			}
		} else {
			Assert.assertTrue(false);
		}
		
		Assert.assertTrue(true);
		System.out.println("------------> with " + threadCount + " thread, Transactions :" + expected);
	}

	
}
