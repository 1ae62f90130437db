/*
 * Lazily builds one shared factory that holds a JedisPool for each configured Redis server and
 * hands callers one of those pools. Each pool sits in a PoolStatus, which adds itself to the
 * available list when built and moves between the available and retry lists as it counts errors in
 * a row. The two Vectors belong to the factory and are shared with every PoolStatus, so any move
 * changes what getTargetPool can return. getTargetPool takes the first available pool unless
 * round-robin is on and more than one pool is available.
 */
package priralio.nosqlcache.redis;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.FinalWrapper;

import org.slf4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisPoolFactory {
	static final Logger gLogger = CLogger.getLogger(JedisPoolFactory.class);
	static FinalWrapper<JedisPoolFactory> singletone = null;

	public static JedisPoolFactory getConnectionFactory()
	{
		// The static field is read once into a local, so the check and the return use the same
		// holder; only callers that see null take the lock, and the null check is repeated inside
		// it so just one factory is built.
		FinalWrapper<JedisPoolFactory> holder = singletone;
		if (holder == null) {
			synchronized(JedisPoolFactory.class) {
				if (singletone == null) {
					singletone = new FinalWrapper<JedisPoolFactory>(new JedisPoolFactory());
				}
				holder = singletone;
			}
		}
		return holder.value;
	}
	
	/**
	 * While false, getTargetPool takes the first entry of availiableList.
	 */
	boolean isRoundRobin = false;
	/**
	 * Index into availiableList of the next round-robin pick, read and advanced only under
	 * targetServerLock.
	 */
	int targetServer = 0;
	Object targetServerLock = new Object();

	class PoolStatus
	{
		int maximumErrorCount = 5;
		JedisPool pool = null;
		private boolean isValid = true;
		int errorCount = 0;
		
		Vector<PoolStatus> availiableList = null;
		Vector<PoolStatus> retryList = null;
		
		public PoolStatus(Vector<PoolStatus> availiableList, Vector<PoolStatus> retryList)
		{
			this.availiableList = availiableList;
			this.retryList = retryList;
		
			// The status joins the available list before it has a pool; createJedisPool assigns
			// the pool right after construction.
			setValid(true);
		}
		
		/**
		 * Valid adds the status to the available list and drops it from the retry list; invalid
		 * does the reverse.
		 */
		private void setValid(boolean valid) {
			this.isValid = valid;
		
			if (this.isValid) {
				availiableList.add(this);
				retryList.remove(this);
			} else {
				System.out.println("Pool is invalid.");
				retryList.add(this);
				availiableList.remove(this);
			}
		}

		private boolean isValid() {
			return isValid;
		}

		public synchronized void increaseErrorCount()
		{
			errorCount++;
			// only a valid pool moves to the retry list, so later errors do not add it again
			if (isValid() && hasReachedToTheMaximumErrorCount()) {
				tryToReconnect();
			}
		}

		private void clearErrorCount() {
			errorCount = 0;
			setValid(true);
		}
		
		/**
		 * The test is strictly greater than, so with the maximum of 5 it is the sixth error in a row
		 * that triggers a reconnect attempt.
		 */
		private boolean hasReachedToTheMaximumErrorCount() {
			return errorCount > maximumErrorCount;
		}
		
		private void tryToReconnect() {
			// Moving the status to the retry list takes it out of the set getTargetPool picks
			// from.
			this.setValid(false);
		
			boolean isSuccess = false;

			if (isSuccess) {
				this.clearErrorCount();
			}
		}
		
		/**
		 * A successful borrow resets the run of errors; a failed one is counted and the same
		 * exception is rethrown.
		 */
		public Jedis getResource() throws Exception
	    {
			try {
				Jedis jedis = pool.getResource();
				// errors count only while they come in a row
				errorCount = 0;
				return jedis;
			} catch(Exception e) {
				increaseErrorCount();
				throw e;
			}
	    }
		
		public void releaseResource(Jedis jedis) {
			try {
				// A failed return is counted but not rethrown.
				pool.returnResourceObject(jedis);
			} catch(Exception e) {
				increaseErrorCount();
			}
		}
	}
	
	Vector<PoolStatus> availiableList;
	Vector<PoolStatus> retryList;
	
	public void printStat()
	{
		for (PoolStatus status : availiableList) {
			System.out.println("AVAIL: " + "active - " + status.pool.getNumActive() + " idle - " + status.pool.getNumIdle() + " wait - " + status.pool.getNumWaiters());
		}
		for (PoolStatus status : retryList) {
			System.out.println("FAIL:" + status.toString());
		}
	}
	
	@Deprecated
	class OurJedisConfig {
		String [] servers = new String[] {
				"172.21.143.200",
				"172.21.143.205"
				};
		
		public String [] getServers() {
			return servers;
		}
	}
	
	private JedisPoolFactory() {
		JedisPoolConfig config = new JedisPoolConfig();
		// With blocking off, borrowing once all setMaxTotal connections are in use fails at once
		// instead of waiting, and PoolStatus.getResource counts that failure as an error.
		config.setBlockWhenExhausted(false);
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		config.setMaxTotal(Configuration.getInstance().getRedisConnectionThreadCountMax());
		
		availiableList = new Vector<PoolStatus>();
		retryList = new Vector<PoolStatus>();
		
		List<InetSocketAddress> uris = Configuration.getInstance().getRedisServerList();
		// An empty server list leaves availiableList empty, and getTargetPool then returns null.
		for (InetSocketAddress uri : uris) {
			PoolStatus onePool = new PoolStatus(availiableList, retryList);
			createJedisPool(onePool, config, uri.getHostName(), uri.getPort());
		}
	}

	private void createJedisPool(PoolStatus target, JedisPoolConfig poolConfig, String uri, int port)
	{
		if (target.pool != null) {
			target.pool.destroy();
			target.pool.close();
		}
		
		target.pool = new JedisPool(poolConfig, uri, port);
		// Writes the field directly, not through setValid, so list membership stays as it was.
		target.isValid = true;
		target.errorCount = 0;
	}
	
	public JedisPool getTargetPool()
	{
        JedisPool targetPool = null;

        int poolSize = availiableList.size();

        if (poolSize == 0) {
        	return targetPool; 
        }
        
        if ((poolSize > 1) && (isRoundRobin)) {
		    try {
				synchronized (targetServerLock) {
				    targetPool = availiableList.get(targetServer).pool;

				    targetServer = targetServer + 1;
				    // Wraps modulo the current size; with three pools the picks go 0, 1, 2, 0.
				    targetServer = (targetServer) % availiableList.size(); 
				}
		    } catch (Exception e) {
			    gLogger.error(e.getMessage(), e);
			}
        } else {
        	targetPool = availiableList.get(0).pool;
        }

        return targetPool;
	}
}
