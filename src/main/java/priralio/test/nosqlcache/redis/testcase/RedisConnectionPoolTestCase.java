/*
 * Runs JUnit checks against a stub Redis connection pool, one pool for each server address in the
 * configuration, all sharing one JedisPoolConfig. Each test builds its own list with getPoolList,
 * calls createPool before borrowing, and closes every pool in a finally block, so a failed
 * assertion still releases connections. The checks cover creation with and without a config,
 * borrowing and returning connections, active-connection tracking, and error counts raised through
 * the pool or through a borrowed connection. One multi-threaded load run accepts only the pool's
 * borrow-timeout error.
 */
package priralio.test.nosqlcache.redis.testcase;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.test.nosqlcache.MultiOperationExecutor;
import priralio.test.nosqlcache.redis.stub.TestCommUtil;
import priralio.test.nosqlcache.redis.stub.TestRedisConnection;
import priralio.test.nosqlcache.redis.stub.TestRedisConnectionPool;

import org.junit.Assert;
import org.junit.Test;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisConnectionPoolTestCase {

	private List<TestRedisConnectionPool> getPoolList() {
		// Borrowing does not block when the pool is exhausted, so it fails at once instead of
		// waiting. Connections are validated on both borrow and return, and the pool size is
		// capped at the configured maximum thread count.
		JedisPoolConfig config = new JedisPoolConfig();
		config.setBlockWhenExhausted(false);
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		config.setMaxTotal(Configuration.getInstance().getRedisConnectionThreadCountMax());

		List<InetSocketAddress> uris = Configuration.getInstance().getRedisServerList();
		List<TestRedisConnectionPool> list = new ArrayList<TestRedisConnectionPool>();

		for (InetSocketAddress uri : uris) {
			// The calculated timeout is a long narrowed to int for the pool constructor.
			TestRedisConnectionPool pool = new TestRedisConnectionPool(config, uri.getHostName(), uri.getPort(), (int) Configuration.getInstance().getRedisCalculatedTimeoutMilli());
			list.add(pool);
		}

		return list;
	}

	private boolean closeAllConnection(List<TestRedisConnectionPool> list) {
		// Stops at the first pool that fails to close and leaves the rest open; an empty list
		// gives true.
		for (TestRedisConnectionPool pool : list) {
			if (!pool.closeAllConnection()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void createPoolTest() {
		List<TestRedisConnectionPool> list = getPoolList();

		try {
			for (TestRedisConnectionPool pool : list) {
				Assert.assertTrue(pool.createPool());
			}

		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void createPoolNoConfigTest() {
		List<TestRedisConnectionPool> list = getPoolList();

		try {
			for (TestRedisConnectionPool pool : list) {
				// With the config field set to null, createPool is expected to report failure
				// instead of throwing.
				pool.config = null;
				Assert.assertFalse(pool.createPool());
			}

		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void closeAllConnectionTest() {
		final List<TestRedisConnectionPool> list = getPoolList();

		try {
			Assert.assertTrue(closeAllConnection(list));

		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void closeAllConnectionNoPoolTest() {
		final List<TestRedisConnectionPool> list = new ArrayList<TestRedisConnectionPool>();

		try {
			Assert.assertTrue(closeAllConnection(list));

		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void getCacheConnectionTest() {
		List<TestRedisConnectionPool> list = getPoolList();

		try {
			for (TestRedisConnectionPool pool : list) {
				pool.createPool();
				Assert.assertNotNull(pool.getConnection());
			}
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
			return;
		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void getMaxOverCacheConnectionTest() {
		// A Vector is used because several worker threads add to this list at the same time.
		final List<Exception> exceptions = new Vector<Exception>();

		final List<TestRedisConnectionPool> list = getPoolList();

		try {
			// inside the try, so pools already created are closed when one fails
			for (TestRedisConnectionPool pool : list) {
				Assert.assertTrue(pool.createPool());
			}
			final long startTime = System.currentTimeMillis();
			final long runningTime = 3000;
			final long toleranceTime = 500;
			final long transactionCount = TestCommUtil.startMultiThreadsAndWait(runningTime, 60, new MultiOperationExecutor() {
				@Override
				public void execute() {
					for (TestRedisConnectionPool pool : list) {
						TestRedisConnection connection = null;
						try {
							// New borrows stop 500 ms before the 3000 ms run ends, at 2500 ms, so
							// connections still held can be returned before the pools are closed.
							if (System.currentTimeMillis() - startTime < runningTime - toleranceTime) {
								connection = (TestRedisConnection) pool.getConnection();
							}

							// Holds the connection for 10 ms so concurrent borrowers can drain the
							// capped pool and trigger borrow failures.
							Thread.sleep(10);

						} catch (JedisConnectionException e) {
							exceptions.add(e);
						} catch (NosqlCacheException e) {
							exceptions.add(e);
						} catch (InterruptedException e) {
							exceptions.add(e);
						} finally {
							if (null != connection) {
								// Closing returns the connection to its pool; without it, later
								// borrows would hit exhaustion for the wrong reason.
								connection.close();
							}
						}
					}
				}
			});

			for (TestRedisConnectionPool pool : list) {
				System.out.println("getAverageElaspedTime::" + pool.getAverageElaspedTime());
			}

			System.out.println("transactionCount:" + transactionCount);
			System.out.println("exceptions size:" + exceptions.size());

			if (0 < exceptions.size()) {
				boolean result = true;
				for (Exception e : exceptions) {
					// Any exception whose message differs from the timeout message fails the test,
					// including one with a null message.
					if (!"[R-2002][Redis connection failed][getConnection TimeOut]".equals(e.getLocalizedMessage())) {
						result = false;
					}

					System.out.println("Exceptions:" + e.getLocalizedMessage());
				}
				Assert.assertTrue(result);
			}
		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void hasAnyActiveConnectionsTest() {
		List<TestRedisConnectionPool> list = getPoolList();

		TestRedisConnection connection = null;
		try {
			for (TestRedisConnectionPool pool : list) {
				pool.createPool();
				Assert.assertFalse(pool.hasAnyActiveConnections());
				// The connection stays open here so that the pool reports an active connection on
				// the next line.
				connection = (TestRedisConnection) pool.getConnection();
				Assert.assertTrue(pool.hasAnyActiveConnections());
			}
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
			return;
		} finally {
			if (null != connection) {
				connection.close();
			}
			closeAllConnection(list);
		}
	}

	@Test
	public void returnActiveConnectionsTest() {
		List<TestRedisConnectionPool> list = getPoolList();

		try {
			for (TestRedisConnectionPool pool : list) {
				pool.createPool();
				Assert.assertFalse(pool.hasAnyActiveConnections());
				TestRedisConnection connection = (TestRedisConnection) pool.getConnection();
				Assert.assertTrue(pool.hasAnyActiveConnections());
				// Closing the borrowed connection returns it to the pool, so the active count
				// drops back to none.
				connection.close();
				Assert.assertFalse(pool.hasAnyActiveConnections());
			}
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
			return;
		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void increaseErrorCountInPoolTest() {
		List<TestRedisConnectionPool> list = getPoolList();

		try {
			for (TestRedisConnectionPool pool : list) {
				pool.createPool();
				pool.increaseErrorCount();
				// After createPool the error count starts at zero, so each call adds exactly one:
				// 1, then 2.
				Assert.assertEquals(1L, pool.getTotalErrorCount());
				pool.increaseErrorCount();
				Assert.assertEquals(2L, pool.getTotalErrorCount());
			}
		} finally {
			closeAllConnection(list);
		}
	}

	@Test
	public void increaseErrorCountInConnectionTest() {
		List<TestRedisConnectionPool> list = getPoolList();

		TestRedisConnection connection = null;
		try {
			for (TestRedisConnectionPool pool : list) {
				pool.createPool();
				connection = (TestRedisConnection) pool.getConnection();
				// A fail count raised on the connection shows up in its owning pool's total error
				// count.
				connection.increasePoolFailCount();
				Assert.assertEquals(1L, pool.getTotalErrorCount());
				connection.increasePoolFailCount();
				Assert.assertEquals(2L, pool.getTotalErrorCount());
			}
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
			return;
		} finally {
			if (null != connection) {
				connection.close();
			}
			closeAllConnection(list);
		}
	}
}
