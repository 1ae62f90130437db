/*
 * Wraps a JedisPool in the counting pool base class and hands out RedisConnection objects that
 * point back to this pool. The constructor only stores settings; the JedisPool exists only after
 * createPool, so createPool must succeed before getCacheConnection is used. A failure to get a
 * connection from the pool raises the shared error count, which wakes the pool manager's fail
 * check thread once it passes the limit.
 */
package priralio.nosqlcache.redis;

import priralio.nosqlcache.CacheConnection;
import priralio.nosqlcache.CountingPoolWrapper;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * <pre>
 * priralio.nosqlcache.redis 
 *    |_ RedisConnectionPool.java
 * 
 * redis pool class
 * </pre>
 */
public class RedisConnectionPool extends CountingPoolWrapper {
	static final Logger gLogger = CLogger.getLogger(RedisConnectionPool.class);
	
	JedisPool pool = null;
	int errorCount = 0;
	String server  = null;
	JedisPoolConfig config = null;
	
	private int mPort = 6379;
	private int mTimeout = 500;
	
	public RedisConnectionPool(JedisPoolConfig config, String server, int port, int timeout) {
		// The counting base gets the JedisPool's maxTotal, so both track the same capacity.
		super( config.getMaxTotal());
		this.config = config;
		this.server = server;
		this.mPort = port;
		this.mTimeout = timeout;
		this.pool = null;
		this.errorCount = 0;
	}
	
	/**
	 * pool 을 destroy 한다.
	 */
	public boolean closeAllConnection() {
		boolean isSuccess = true;
		if ( null != this.pool ) {
			try {
				this.pool.destroy();
			} catch (Exception e) {
				gLogger.warn("Close All connection failed. Retry to close it later.",e);
				isSuccess = false;
			}
		}
		return isSuccess;
	}
	

	/**
	 * pool 을 생성하고 연결 하나를 얻어 정상 동작을 확인한다.
	 */
	public boolean createPool() {
		boolean isSuccess = true;
		Jedis jedis = null;
		try {
			pool = new JedisPool(config, server, mPort, mTimeout);
			jedis = pool.getResource();
			// While the test connection is still borrowed, getNumActive should be at least 1; 0
			// means the pool did not really hand one out.
			if ( null == jedis || 0 >= pool.getNumActive() ) {
				gLogger.warn("Create pool failed::null == jedis || 0 >= pool.getNumActive()");
				isSuccess = false;
			} else {
				gLogger.info("Create pool success::" + pool.getNumActive());
			}
		} catch (Exception e) {
			isSuccess = false;
			gLogger.warn("Create pool failed",e);
		} finally {
			// The test connection is always given back, even when the check failed.
			if ( null != jedis ) {
				jedis.close();
			}
		}
		return isSuccess;
	}

	/**
	 * 아직 반환되지 않은 활성 연결이 있는지 검사한다.
	 */
	public boolean hasAnyActiveConnections() {
		return getActiveConnectionThreadCount() != 0;
	}

	@Override
	protected boolean isRedisConnection() {
		return true;
	}

	@Override
	public long increaseErrorCount() {
		long result = super.increaseErrorCount();
		
		// Strictly greater, so with a limit of 3 the thread is woken on the fourth error and on
		// each one after it.
		if ( FAIL_CHECK_COUNT < result ){
			RedisPoolManager.getPoolManager().wakeUpFailCheckThread();
		}
		return result;
	}


	
	@Override
	protected CacheConnection getCacheConnection() throws NosqlCacheException {
		RedisConnection connection = null;
		try {
			// Only JedisConnectionException is counted as a pool failure before being rethrown as
			// a cache error.
			connection = new RedisConnection(pool.getResource() ,this);
		} catch (JedisConnectionException e) {
			// pool 에서 연결을 얻지 못함
			increaseErrorCount();
			throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED);
		}
		return connection;
	}
}
