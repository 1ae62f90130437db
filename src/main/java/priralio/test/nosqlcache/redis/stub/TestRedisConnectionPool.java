/*
 * Wraps a JedisPool created on demand and hands out TestRedisConnection objects, each bound to
 * this pool as its parent. createPool must succeed before getCacheConnection is called. An error
 * count above five wakes TestRedisPoolManager's fail-check thread.
 */
package priralio.test.nosqlcache.redis.stub;

import priralio.nosqlcache.CacheConnection;
import priralio.nosqlcache.CountingPoolWrapper;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.redis.RedisConnectionPool;

import org.slf4j.Logger;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class TestRedisConnectionPool extends CountingPoolWrapper {
    static final Logger gLogger = CLogger.getLogger(RedisConnectionPool.class);
    
    JedisPool pool = null;
    int errorCount = 0;
    String server = null;
    
    public JedisPoolConfig config = null;
    private int mPort = 6379;
    private int mTimeout = 500;

    public TestRedisConnectionPool(JedisPoolConfig config, String server, int port, int timeout) {
        // The pool's maxTotal setting becomes the connection limit passed to CountingPoolWrapper.
        super(config.getMaxTotal());
        this.config = config;
        this.server = server;
        this.mPort = port;
        this.mTimeout = timeout;
        this.pool = null;
        this.errorCount = 0;
    }
    
    public boolean closeAllConnection() {
        // Returns false when destroy throws, leaving the pool reference set so the close can be
        // retried. A pool that was never created counts as success.
        boolean isSuccess = true;
        if (this.pool != null) {
            try {
                this.pool.destroy();
            }
            catch (Exception e) {
                gLogger.warn("Close All connection failed. Retry to close it later.", e);
                isSuccess = false;
            }
        }
        return isSuccess;
    }
    
    public boolean createPool() {
        try {
            this.pool = new JedisPool(config, server, this.mPort, this.mTimeout);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }
    
    public boolean hasAnyActiveConnections() {
        return getActiveConnectionThreadCount() != 0;
    }

    @Override
    protected boolean isRedisConnection() {
        return true;
    }

    @Override
    public long increaseErrorCount() {
        long aErrorCount = super.increaseErrorCount();
        // The thread is woken on the sixth error and on every error after that.
        if (5L < aErrorCount) {
            TestRedisPoolManager.getPoolManager().wakeUpFailCheckThread();
        }
        return aErrorCount;
    }
    
    @Override
    protected CacheConnection getCacheConnection() throws NosqlCacheException {
        TestRedisConnection aConnection = null;
        try {
            aConnection =  new TestRedisConnection(this.pool.getResource(), this);
        } catch (JedisConnectionException e) {
            // A connection failure is rethrown as ECODE_REDIS_CONNECTION_FAILED. Other runtime
            // exceptions from getResource propagate unwrapped.
            e.printStackTrace();
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[0]);
        }
        return aConnection;
    }
}
