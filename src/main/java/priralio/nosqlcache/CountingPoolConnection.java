/*
 * Base for pooled cache connections: it stamps its creation time as the transaction start and may
 * point to a CountingPoolWrapper. close reports back to that wrapper first, which frees an active
 * slot and records elapsed time from the stamp. It then calls the subclass's closeRealConnection.
 * increasePoolFailCount forwards errors to the wrapper's counters.
 */
package priralio.nosqlcache;

import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public abstract class CountingPoolConnection implements CacheConnection {
	
	static final Logger gLogger = CLogger.getLogger(CountingPoolConnection.class);
    CountingPoolWrapper poolWrapper = null;
    long transactionBeginTime = 0;
    
    public CountingPoolConnection() {
    	this.transactionBeginTime = System.currentTimeMillis();
    }
    
    public CountingPoolConnection(CountingPoolWrapper poolWrapper) {
        this.poolWrapper = poolWrapper;
        this.transactionBeginTime = System.currentTimeMillis();
    }
    
    public final void setConnectionPool(CountingPoolWrapper poolWrapper) {
        this.poolWrapper = poolWrapper;
    }
    
    /**
     * Returns this connection to its pool, then closes the underlying connection.
     */
    @Override
	public final void close() {
    	
    	// With no wrapper set, close only closes the real connection and no pool counters change.
    	if(null != this.poolWrapper) {
    		this.poolWrapper.returnConnection(this);	
    	}
    	
    	try {
    		closeRealConnection();
    	}catch(NosqlCacheException e) {
    		gLogger.error("To close failed. It might induce memory leak. or server failed.", e);
    	}
    	
	}
    
    protected abstract void closeRealConnection() throws NosqlCacheException;

    public final void increasePoolFailCount() {
    	
    	if(null != this.poolWrapper) {
    		this.poolWrapper.increaseErrorCount();
    	}
    }
    public final long getTransactionBeginTime() {
        return this.transactionBeginTime;
    }
}
