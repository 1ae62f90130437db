/*
 * Counts and throttles connections that a subclass supplies through getCacheConnection, with
 * isRedisConnection choosing which path to take. Each instance registers itself in a static list,
 * readable as a snapshot through getCountingPoolList. On the Redis path, getConnection takes
 * mLocker within 800 ms, waits on mMaxConnectionOver while too many are active, then creates the
 * connection. returnConnection, reached from CountingPoolConnection.close, lowers the active
 * count, records usage and elapsed time and wakes waiters, while error counters feed isFailed.
 */
package priralio.nosqlcache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public abstract class CountingPoolWrapper {
	
	static final Logger gLogger = CLogger.getLogger(CountingPoolWrapper.class);
	
	
	/**
	 * Used twice: isFailed trips after more than this many errors since the last clear, and it is
	 * subtracted from the configured thread maximum.
	 */
	public static final int FAIL_CHECK_COUNT = 5;

	/**
	 * Read once at class load. With a configured maximum of 50 this is 45; getConnection waits
	 * only while more than 45 are active, so the active count can reach 46.
	 */
	private static final int MAX_CONNECTION = Configuration.getInstance().getRedisConnectionThreadCountMax() - FAIL_CHECK_COUNT;

	/**
	 * Milliseconds; bounds only acquiring mLocker, not the wait on mMaxConnectionOver, which has
	 * no timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 800;

	/**
	 * Stored and reported only; getConnection limits against MAX_CONNECTION, not this value.
	 */
	long mTotalConnectionThreadCountMax = 0L;
	AtomicLong totalUsageCount = new AtomicLong(0L);
	AtomicInteger activeConnectionThreadCount = new AtomicInteger(0);
	AtomicLong totalElaspedTime = new AtomicLong(0L);
	//★ errorCountAfterReconnection은 전체 페일 체크를 위해서 사용
	AtomicLong errorCountAfterReconnection = new AtomicLong(0L);
	AtomicLong totalErrorCount = new AtomicLong(0L);
	
	
	final ReentrantLock mLocker = new ReentrantLock();
    final Condition mMaxConnectionOver = mLocker.newCondition();

	/**
	 * 모든 CountingPoolWrapper List를 관리
	 */
	static final ReentrantReadWriteLock gReadWriteLock = new ReentrantReadWriteLock();
	/**
	 * Every constructed wrapper is added here under the write lock; nothing here removes entries.
	 */
	static final List<CountingPoolWrapper> gCountingPoolList= new ArrayList<CountingPoolWrapper>();

    protected abstract boolean isRedisConnection();
	protected CountingPoolWrapper(int totalConnectionThreadCountMax) {
		this.mTotalConnectionThreadCountMax = totalConnectionThreadCountMax;

		ReentrantReadWriteLock.WriteLock lock = null;
        try {
        	lock = CountingPoolWrapper.gReadWriteLock.writeLock();
        	lock.lock();
        	CountingPoolWrapper.gCountingPoolList.add(this);
        }finally {
        	if(null != lock) {
        		lock.unlock();	
        	}
        }
	}
	
	static long ROLLING_PERIOD_OF_TOTAL_COUNT = 1000000L;
	
	protected final void increaseActiveCount() {
		this.activeConnectionThreadCount.incrementAndGet();
		
	}
	
	protected final void decreaseActiveCount() {
		this.activeConnectionThreadCount.decrementAndGet();
	}
	
	// Counters restart once the usage count exceeds the rolling period.
	protected final void increaseTotalUsageCount() {
        // Example: once the count passes 1,000,000, the next call swaps in new counters, usage 1
        // and elapsed 0. returnConnection then adds that call's elapsed time, so the average
        // restarts from one sample.
        if(this.totalUsageCount.get() > ROLLING_PERIOD_OF_TOTAL_COUNT) {
            synchronized(this.totalUsageCount) {
                this.totalUsageCount = new AtomicLong(1L);
                this.totalElaspedTime = new AtomicLong(0L);
            }
        }
		else {
			this.totalUsageCount.incrementAndGet();
		}
			
	}
	
    protected final void addTotalElaspedTime(long elsapedTime) {
        this.totalElaspedTime.addAndGet(elsapedTime);
    }
    
    public long increaseErrorCount() {
    	this.totalErrorCount.incrementAndGet();
    	// Returns the count since the last clear, so a caller can compare it with
    	// FAIL_CHECK_COUNT.
    	return this.errorCountAfterReconnection.incrementAndGet();
    }
    
    public void clearCurrentErrorCountAfterReconnection() {
    	this.errorCountAfterReconnection.set(0L);
    }
    
    public final long getTotalUsageCount() { return this.totalUsageCount.get(); }
    public final int getActiveConnectionThreadCount() { return this.activeConnectionThreadCount.get(); }
    public final long getTotalElaspedTime() { return this.totalElaspedTime.get(); }
    /**
     * Integer division in milliseconds, 0 before any use; 1200 ms over 4 uses gives 300.
     */
    public final long getAverageElaspedTime() { return (0 != this.totalUsageCount.get()) ? this.totalElaspedTime.get() / this.totalUsageCount.get() : 0L; }
    /**
     * Becomes true on the sixth error since the last clear, since 5 < 6.
     */
    public final boolean isFailed() { return CountingPoolWrapper.FAIL_CHECK_COUNT < errorCountAfterReconnection.get(); }

    /**
     * 연결을 얻는다.
     */
    public final CacheConnection getConnection() throws NosqlCacheException {

    	CacheConnection connection = null;		
		if(isRedisConnection()) {
			try {

		    	// tryLock and await can also be interrupted; that case becomes error 2002 below.
		    	if (false == this.mLocker.tryLock(CountingPoolWrapper.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)) {
					throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"getConnection TimeOut"});
		    	}

		    	try {
			        // await releases mLocker while blocked, letting returnConnection take it and
			        // signal; the loop re-checks because signalAll wakes every waiter.
			        while(CountingPoolWrapper.MAX_CONNECTION < this.activeConnectionThreadCount.get())
		            {
			            try {
			                this.mMaxConnectionOver.await();
			            } catch(InterruptedException e) {
			                gLogger.warn(e.getLocalizedMessage(), e);
			                throw e;
			            }
			        }

			        // Creation runs under mLocker, so Redis connections are made one at a time; if
			        // it throws, the active count is left unchanged.
			        connection = getCacheConnection();
			        increaseActiveCount();
		    	}finally {
		    		// Unlocks only when this thread holds the lock, avoiding
		    		// IllegalMonitorStateException.
		    		if (true == this.mLocker.isLocked() && true == this.mLocker.isHeldByCurrentThread()) {
		    			this.mLocker.unlock();
		    		}
		    	}
			} catch (InterruptedException e) {
				// Interruption during tryLock or await surfaces with the same error code as a
				// timeout.
				throw new NosqlCacheException(e, NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[0]);
			}
		}
		
    	else {
    		// Non-Redis path: no lock and no limit, only the active count is raised.
    		connection = getCacheConnection();
        	increaseActiveCount();
    	}
    	
    	return connection;
	}
    
    protected abstract CacheConnection getCacheConnection() throws NosqlCacheException;

	public long getTotalConnectionThreadCountMax() {
		return mTotalConnectionThreadCountMax;
	}

	public long getTotalErrorCount() {
		return totalErrorCount.get();
	}

	public long getErrorCountInThisSection() {
		return errorCountAfterReconnection.get();
	}

	/**
	 * 연결을 Return 한다.
	 */
	public final void returnConnection(CountingPoolConnection con) {

		if(isRedisConnection()) {
			try {
	            mLocker.lock();
	            activeConnectionThreadCount.decrementAndGet();

	            increaseTotalUsageCount();
	            // Elapsed time runs from the transactionBeginTime stamped when the connection
	            // object was constructed.
	            addTotalElaspedTime(System.currentTimeMillis() - con.getTransactionBeginTime());
	            // Wakes every waiter in getConnection so each re-checks the limit.
	            this.mMaxConnectionOver.signalAll();
	        }finally {
	        	if (true == this.mLocker.isLocked() && true == this.mLocker.isHeldByCurrentThread()) {
	        		this.mLocker.unlock();
	        	}
	        }
		}
		else {
			this.activeConnectionThreadCount.decrementAndGet();

			// the counters are swapped at the rolling period, so they change under mLocker here too
			mLocker.lock();
			try {
	            increaseTotalUsageCount();
	            addTotalElaspedTime(System.currentTimeMillis() - con.getTransactionBeginTime());
			} finally {
				mLocker.unlock();
			}
		}
	}

    public static List<CountingPoolWrapper> getCountingPoolList() {
        // Copies under the read lock so callers can iterate without holding it; the wrappers
        // themselves are shared.
        final List<CountingPoolWrapper> list = new ArrayList<CountingPoolWrapper>();

        ReentrantReadWriteLock.ReadLock readLock = null;
        try {
        	readLock = CountingPoolWrapper.gReadWriteLock.readLock();
            readLock.lock();
            list.addAll(CountingPoolWrapper.gCountingPoolList);
        } finally {
        	if(null != readLock) {
        		readLock.unlock();
        	}
        }

        return list;
    }
}
