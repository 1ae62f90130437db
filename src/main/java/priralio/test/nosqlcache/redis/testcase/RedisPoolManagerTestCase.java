/*
 * Exercises the Redis pool manager stub by reading its counts of running, waiting and failed
 * pools, asking it for a master pool, and borrowing connections under two states set by the static
 * TestRedisPoolManager.isRedisBlocking flag. Each test sets the flag first, if it needs to, and
 * only then calls getPoolManager(), so the assertions depend on the manager reflecting the flag at
 * that moment. Tests that borrow a connection close it in finally to give it back. The error tests
 * borrow 15 connections and raise each one's parent-pool error count, then check that pools move
 * to failed and, after a sleep, back to running.
 */
package priralio.test.nosqlcache.redis.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.test.nosqlcache.redis.stub.TestRedisConnection;
import priralio.test.nosqlcache.redis.stub.TestRedisConnectionPool;
import priralio.test.nosqlcache.redis.stub.TestRedisPoolManager;

import org.junit.Before;
import org.junit.Test;

public class RedisPoolManagerTestCase {

    /**
     * Runs before every test, so a test that turned blocking on cannot leave the next test
     * starting in the blocking state.
     */
    @Before
    public void before() {
        TestRedisPoolManager.isRedisBlocking = false;
    }
    
    @Test
    public void createRunningPoolTest() {
        
        // if redis server is not blocked every configured server gets a running pool.
        assertEquals(Configuration.getInstance().getRedisServerList().size(), TestRedisPoolManager.getPoolManager().getRunningPoolSize());
        // A fresh manager with nothing blocked must hold no pools in the waiting or failed groups.
        assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
        assertEquals(0, TestRedisPoolManager.getPoolManager().getFailedPoolSize());
    }
    
    @Test
    public void createRunningPoolBlockingTest() {
        // The flag is set before getPoolManager() so that the manager is queried while blocked,
        // where the test expects no pool of any group.
        TestRedisPoolManager.isRedisBlocking = true;
        
        // if redis server is blocked it create running pool fail.
        assertEquals(0, TestRedisPoolManager.getPoolManager().getRunningPoolSize());
        assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
        assertEquals(0, TestRedisPoolManager.getPoolManager().getFailedPoolSize());
    }
    
    @Test
    public void createMasterPoolTest() {
        try {
            TestRedisConnectionPool masterPool = TestRedisPoolManager.getPoolManager().getRedisMasterPool();
            
            // if redis server is not blocked it always create master pool.
            assertNotNull(masterPool);
        } catch(NosqlCacheException e) {
            // assertTrue(false) acts as fail(): reaching this catch means an unexpected
            // NosqlCacheException failed the test.
            assertTrue(false);
        }
    }
    
    @Test
    public void createMasterPoolBlockingTest() {
        try {
            // When blocked, getRedisMasterPool() must throw; if it returns instead, the next
            // assertTrue(false) fails the test.
            TestRedisPoolManager.isRedisBlocking = true;
            
            TestRedisPoolManager.getPoolManager().getRedisMasterPool();
            
            // if redis server is blocked  it create master pool fail.
            assertTrue(false);
        } catch(NosqlCacheException e) {
            assertTrue(true);
        }
    }
    
    @Test
    public void getConnectionTest() {
        // Declared outside the try so that finally can close whatever was borrowed, even if an
        // assertion throws.
        TestRedisConnection connection = null;
        try {
            connection = TestRedisPoolManager.getPoolManager().getConnection();
            
            assertNotNull(connection);
        } catch(NosqlCacheException e) {
            assertTrue(false);
        } finally {
            if (null != connection) {
                connection.close();
            }
        }
    }
    
    @Test
    public void getConnectionBlockingTest() {
        TestRedisConnection connection = null;

        try {
            TestRedisPoolManager.isRedisBlocking = true;
            
            // Only the NosqlCacheException path passes; a returned connection would still be
            // closed in finally.
            connection = TestRedisPoolManager.getPoolManager().getConnection();
            
            // if redis server is blocked it can't get connection.
            assertTrue(false);
        } catch(NosqlCacheException e) {
            assertTrue(true);
        } finally {
            if (null != connection) {
                connection.close();
            }
        }
    }
    

    @Test
    public void transferRunningToFailedTest() {

        // make error while getting connection from main pool.
            
        assertEquals(Configuration.getInstance().getRedisServerList().size(), TestRedisPoolManager.getPoolManager().getRunningPoolSize());
        assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
        assertEquals(0, TestRedisPoolManager.getPoolManager().getFailedPoolSize());
        
        // Fifteen borrow-and-error rounds are meant to push every running pool past its error
        // limit; each round may land on a different pool.
        for (int i = 0; i < 15; i++) {
            TestRedisConnection connection = null;
        
            try {
                connection = TestRedisPoolManager.getPoolManager().getConnection();
            } catch(NosqlCacheException e) {
                assertTrue(false);
            } finally {
                if (null != connection) {
                    // The error is charged to the pool that lent the connection, and the
                    // connection is then closed so each round starts from a returned connection.
                    connection.getParentPool().increaseErrorCount();
                    connection.close();
                }
            }
        }
                
        // This is the double overload with delta 1, so any running count from -1 to 1 passes, for
        // example 0 or 1.
        assertEquals(0, TestRedisPoolManager.getPoolManager().getRunningPoolSize(), 1);
        assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
        // Again a delta of 1: a failed count of 1, 2 or 3 passes, which allows the loop to end
        // with one pool left unfailed.
        assertEquals(2, TestRedisPoolManager.getPoolManager().getFailedPoolSize(), 1);
    }
    
    @Test
    public void transferWatingToRunningTest() {
        
        try {
            assertEquals(Configuration.getInstance().getRedisServerList().size(), TestRedisPoolManager.getPoolManager().getRunningPoolSize());
            assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
            assertEquals(0, TestRedisPoolManager.getPoolManager().getFailedPoolSize());
    
            for (int i = 0; i < 15; i++) {
                TestRedisConnection connection = null;
        
                try {
                    connection = TestRedisPoolManager.getPoolManager().getConnection();
                    // Unlike the previous test, the error is counted inside try, before close; a
                    // NosqlCacheException here still fails the test.
                    connection.getParentPool().increaseErrorCount();
                } catch(NosqlCacheException e) {
                    assertTrue(false);
                } finally {
                    if (null != connection) {
                        connection.close();
                    }
                }
            }
            
            // The two-second wait gives the pools time to return to the running group, which the
            // following counts expect.
            Thread.sleep(2000);
            
            // The literal 2 expects both pools back in running, which matches the first assertion
            // only when the configuration lists two servers.
            assertEquals(2, TestRedisPoolManager.getPoolManager().getRunningPoolSize());
            assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
            assertEquals(0, TestRedisPoolManager.getPoolManager().getFailedPoolSize());
        } catch (InterruptedException e) {
            assertTrue(false);
        }
    }
    
    @Test
    public void hasActiviyConnectionTest() {
        
        try {
            // make error while getting connection from main pool.
            
            assertEquals(Configuration.getInstance().getRedisServerList().size(), TestRedisPoolManager.getPoolManager().getRunningPoolSize());
            assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
            assertEquals(0, TestRedisPoolManager.getPoolManager().getFailedPoolSize());
            
            for (int i = 0; i < 15; i++) {
                TestRedisConnection connection = null;
            
                try {
                    connection = TestRedisPoolManager.getPoolManager().getConnection();
                    // These connections are never closed, so they stay borrowed through the wait,
                    // and an exception while borrowing is ignored rather than failing the test.
                    connection.getParentPool().increaseErrorCount();
                } catch(NosqlCacheException e) {
                }
            }
            
            // After only one second with the connections still held, both pools are still expected
            // in the failed group, not back in running.
            Thread.sleep(1000);
            
            assertEquals(0, TestRedisPoolManager.getPoolManager().getRunningPoolSize());
            assertEquals(0, TestRedisPoolManager.getPoolManager().getWaitingPoolSize());
            assertEquals(2, TestRedisPoolManager.getPoolManager().getFailedPoolSize());
        } catch (InterruptedException e) {
            assertTrue(false);
        }
    }
    
    @Test
    public void getConnectionFromOtherPoolTest() {
        TestRedisConnection connection = null;
        TestRedisConnection otherConnection = null;
        try {
            connection = TestRedisPoolManager.getPoolManager().getConnection();
            // The connection already borrowed is passed in so the manager can pick a pool other
            // than the one that lent it.
            otherConnection = TestRedisPoolManager.getPoolManager().getConnectionFromOtherPool(connection);

            assertNotNull(otherConnection);
            // assertNotSame compares references, so the two connections must come from two
            // distinct pool objects.
            assertNotSame(connection.getParentPool(), otherConnection.getParentPool());
            
        } catch(NosqlCacheException e) {
            assertTrue(false);
        } finally {
            if (connection != null) connection.close();
            if (otherConnection != null) otherConnection.close();
        }
    }
    
    @Test
    public void getConnectionFromOtherPoolBlockingTest() {
        try {
            TestRedisPoolManager.isRedisBlocking = true;
            
            // A null connection is passed; when blocked the call must end in NosqlCacheException
            // before any other pool can be chosen.
            TestRedisPoolManager.getPoolManager().getConnectionFromOtherPool(null);
            
            assertTrue(false);
        } catch(NosqlCacheException e) {
            assertTrue(true);
        }
    }
    
    @Test
    public void getConnectionFromSamePoolTest() {
        TestRedisConnection connection = null;
        TestRedisConnection otherConnection = null;
        try {
            connection = TestRedisPoolManager.getPoolManager().getConnection();
            otherConnection = TestRedisPoolManager.getPoolManager().getConnectionFromSamePool(connection);
            
            assertNotNull(otherConnection);
            // assertSame requires the very same pool object as the first connection, not just an
            // equal one.
            assertSame(connection.getParentPool(), otherConnection.getParentPool());
        } catch(NosqlCacheException e) {
            assertTrue(false);
        } finally {
            if (connection != null) connection.close();
            if (otherConnection != null) otherConnection.close();
        }
    }
    
    @Test
    public void getConnectionFromSamePoolBlockingTest() {
        try {
            TestRedisPoolManager.isRedisBlocking = true;
            
            // As with the other-pool case, blocking must make the call throw even with a null
            // connection.
            TestRedisPoolManager.getPoolManager().getConnectionFromSamePool(null);
            assertTrue(false);
        } catch(NosqlCacheException e) {
            assertTrue(true);
        }
    }
    
 
}
