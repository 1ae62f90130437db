/*
 * Stress checks for the Redis connection pool. testDefaultConnection writes one short-lived key
 * through a pooled Jedis client. main adds 200 workers one by one, each calling it in an endless
 * loop and printing timing stats about once a second, while another thread prints pool stats every
 * two seconds. The JUnit test holds 2000 pooled connections at the same time and fails if any
 * request throws.
 */
package priralio.test.nosqlcache.redis;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.redis.JedisPoolFactory;
import priralio.nosqlcache.redis.RedisConnection;
import priralio.nosqlcache.redis.RedisPoolManager;
import priralio.nosqlcache.util.StopWatch;

import org.junit.Assert;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class testRedisConnection {

	public void testDefaultConnection() {

		JedisPool jedisPool = JedisPoolFactory.getConnectionFactory().getTargetPool();

		Jedis jedis = null;
		if (jedisPool != null) {

			try {

				jedis = jedisPool.getResource();

				jedis.set("sample", "foo");
				// The one-second expiry keeps repeated runs from building up the key.
				jedis.expire("sample", 1);

			} finally {
				// Runs on every path; close hands a broken connection back as broken.
				if (jedis != null) {
					jedis.close();
				}
			}
		} else {
			System.out.println("JedisPool is null.");
		}
	}

	class TPSStatLog {
		int count = 0;

		public void complete() {
			count++;
		}
	}

	public static void main(String[] arg) {
		int maxThread = 200;
		final testRedisConnection test = new testRedisConnection();
		ExecutorService service = Executors.newFixedThreadPool(maxThread);

		Thread showStats = new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {
					try {
						JedisPoolFactory.getConnectionFactory().printStat();
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		});

		showStats.start();

		

		// A worker is added every two seconds, so all 200 are running after about 400 seconds.
		for (int threadCount = 0; threadCount < maxThread; threadCount++) {

			service.execute(new Runnable() {
				public void run() {
					StopWatch stopwatch = new StopWatch();
					long printTime = System.currentTimeMillis();
					long nextPrevTime = 0;
					while (true) {

						stopwatch.start();
						
						try {
							test.testDefaultConnection();
						} catch (Exception e) {
							e.printStackTrace();						
						}
						
						stopwatch.stop();

						// The assignment keeps the time just read, so printTime moves to the
						// moment of printing and stats appear about once per second.
						if ((nextPrevTime = System.currentTimeMillis()) - printTime > 1000) {
							stopwatch.printStat();
							printTime = nextPrevTime;
						}

					}
				}
			});

			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

	}
	
	@Test
	public void testTryToGetMoreConnectionThanSettings() {
		// A Vector is used because up to 2000 threads add to this list at the same time.
		final List<Exception> exceptions = new Vector<Exception>();
		int maxThread = 2000;
		final CountDownLatch countDownLatch = new CountDownLatch(maxThread);
		
		for (int cnt = 0; cnt < maxThread; cnt++) {
			new Thread(new Runnable() {				
				@Override
				public void run() {
					RedisConnection connection = null;
					try {
						connection = RedisPoolManager.getPoolManager().getConnection();						
						// Each thread holds its connection for ten seconds so all requests overlap
						// and the pool is asked for more than it may be configured to hold.
						Thread.sleep(10000);
					} catch (NosqlCacheException nce) {
						exceptions.add(nce);
					} catch (Exception e) {
						exceptions.add(e);
					} finally {
						if (connection != null) {
							connection.close();
						}
						// The latch is counted down in finally, so a thread that fails still
						// releases await.
						countDownLatch.countDown();
					}
				}
			}).start();
		}
		
		try {
			countDownLatch.await();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		
		if (exceptions.size() > 0) {
			for (Exception exception : exceptions) {
				System.out.println(exception);
			}
			Assert.assertTrue(false);
		}
	}
	

}
