/*
 * Runs slow queries in the background and writes their results back into the cache. Callers hand
 * work to addLongRunningRequest, which skips a result key that is already pending, records the
 * request in a shared list and puts it on a bounded queue. The singleton's own thread takes each
 * request and passes it to a fixed-size worker pool. A worker re-runs the query only when the
 * cached version is stale and no recent build is in progress, then stores the new result; on
 * failure it marks the entry failed, sleeps and requeues the request with a higher retry count.
 * The pending list is guarded by a read-write lock, and pool replacement and hand-off share the
 * manager's monitor.
 */
package priralio.nosqlcache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import priralio.nosqlcache.conf.ConfigurationChangeListener;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.CacheSelector;
import priralio.nosqlcache.util.FinalWrapper;
import priralio.nosqlcache.util.TypeConverter;

import org.slf4j.Logger;

/**
 * The manager is itself the dispatcher thread; getExecutionManager starts it once, right after
 * construction.
 */
public class LongQueryExcutionManager extends Thread implements ConfigurationChangeListener{
	final static Logger gLogger = CLogger.getLogger(LongQueryExcutionManager.class);
	/**
	 * The dispatcher loop ends only once this is true; it is read before each blocking take.
	 */
	static boolean gNeedToBeShutdown = false;
	/**
	 * Pool size: the static initializer replaces this default with the configured value, and
	 * updateConfigurations changes it at runtime.
	 */
	static int LONG_QUERY_THREAD_MAX = 3;
		
	/**
	 * Rebuilds the pool only when the configured maximum differs, for example 3 to 5, so other
	 * configuration changes leave running workers alone.
	 */
	public void updateConfigurations(){		
		if(LONG_QUERY_THREAD_MAX != RuntimeAdaptableConfiguration.getInstance().getLongQueryExecutorThreadMax()){
			LONG_QUERY_THREAD_MAX = RuntimeAdaptableConfiguration.getInstance().getLongQueryExecutorThreadMax();
			
			// re-create thread pool
			recreateThreadPool();
		}
		
	}
	
	static {
		LONG_QUERY_THREAD_MAX = RuntimeAdaptableConfiguration.getInstance().getLongQueryExecutorThreadMax();	
	}

	
	/**
	 * getExecutionManager reads this into a local once, so calls after creation take no lock.
	 */
	static FinalWrapper<LongQueryExcutionManager> singletone = null;
	
	/**
	 * Registers for configuration changes before building the queue and pool.
	 */
	private LongQueryExcutionManager() {
		RuntimeAdaptableConfiguration.getInstance().addConfigurationChangeListener(this);
		
		createQueue();
		createThreadPool();
	}
	
	private void createQueue() {
		// Capacity is 100, so the put in addRequestIntoQueue blocks while that many requests are
		// waiting.
		this.mLongRunningRequest = new ArrayBlockingQueue<LongQueryExcutionManager.LongRunningQueryRequest>(MAX_LONG_QUERY_QUEUE_DEPTH);
		mRequestList = new ArrayList<LongQueryExcutionManager.LongRunningQueryRequest>();	
	}

	private void createThreadPool() {
		mLongRunnningExecutorService = Executors.newFixedThreadPool(LONG_QUERY_THREAD_MAX);
	}
	
	/**
	 * Tasks already handed to the old pool are not cancelled by shutdown(). The finally block
	 * always installs a new pool sized from the current LONG_QUERY_THREAD_MAX. The dispatcher hands
	 * requests on under the same lock, so it never sees the old pool shut down or the field null.
	 */
	private synchronized void recreateThreadPool() {
		if(mLongRunnningExecutorService != null) {
			mLongRunnningExecutorService.shutdown();
		}
		// Gives the old pool about 200 ms to wind down before the replacement is installed.
		try {Thread.sleep(200);} catch (InterruptedException ie) { gLogger.debug(ie.getMessage()); }
		
		try {
			if(!mLongRunnningExecutorService.isShutdown())
				mLongRunnningExecutorService.shutdownNow();
			mLongRunnningExecutorService = null;
		} finally {
			mLongRunnningExecutorService = Executors.newFixedThreadPool(LONG_QUERY_THREAD_MAX);
		}
	}
	
	/**
	 * Double-checked creation under the class lock; the first caller also starts the dispatcher
	 * thread, so every later call returns the running instance.
	 */
	public static LongQueryExcutionManager getExecutionManager() {
		FinalWrapper<LongQueryExcutionManager> holder = singletone;
		
		if(holder == null)
		{
			synchronized (LongQueryExcutionManager.class) {
				if(singletone == null)
				{
					singletone = new FinalWrapper<LongQueryExcutionManager>(new LongQueryExcutionManager());
					singletone.value.start();
				}				
				holder = singletone;
			}
		}
		return holder.value; 
	}
	
	/**
	 * One unit of work: the query to re-run with its bind values, the cache key, the version
	 * snapshot, the cache entry to update, and how many attempts have already failed.
	 */
	class LongRunningQueryRequest {
		CacheableExecutor executor;
		List<Object> binds;
		
		RowKeyList rowKeys;
		VersionUpdateCheckKey versions;
		
		CacheValue cachedResult;
		
		int retryCount = 0;
	}
	
	/**
	 * Worker task for the pool; although it extends Thread, it is only passed to execute, so run
	 * happens on a pool thread.
	 */
	class LongRunningQueryExecutionThread extends Thread {
		LongRunningQueryRequest mRequest;
		
		public LongRunningQueryExecutionThread(LongRunningQueryRequest _request) {
			this.mRequest = _request;
		}
		
		/**
		 * Marks the entry MAKING_FAILED; a cache error here is logged, not thrown, so the retry
		 * logic in run still goes ahead.
		 */
		private void updateCacheStatusToFail(CommonCache cache, CacheValue cachedResult) {
			cachedResult.setOnMaking(LongRunningExcutionStatus.MAKING_FAILED.getStatus());
			try {
				cache.updateCacheValue(cachedResult);
			} catch (NosqlCacheException nce2) {
				gLogger.error(nce2.getErrorMessage(), nce2);
			}
		}
		
		private void executeQueryAndUpdateCache(CommonCache cache) throws NosqlCacheException, SQLException {
			// ON_MAKING and the current time are written first, so needToUpdateResult sees a build
			// in progress and holds off for the retry sleep window.
			mRequest.cachedResult.setOnMaking(LongRunningExcutionStatus.ON_MAKING.getStatus());
			mRequest.cachedResult.setOnMakingDate(System.currentTimeMillis());
			cache.updateCacheValue(mRequest.cachedResult);
			
			//execute again
			List _newResult = mRequest.executor.execute(mRequest.binds);
			
			//update cache
			CacheValue _newValue = new CacheValue(mRequest.rowKeys);
			// The new entry carries the requested version, NONE_MAKING and date 0, which clears
			// the in-progress mark.
			_newValue.setAvailiable(true);
			_newValue.setCachedInfo(TypeConverter.toBytes(_newResult));
			_newValue.setExistInCache(mRequest.cachedResult.isExistInCache());
			_newValue.setOnMaking(LongRunningExcutionStatus.NONE_MAKING.getStatus());
			_newValue.setOnMakingDate(0);
			_newValue.setCachedVersion(mRequest.versions);
			
			cache.updateCacheValue(_newValue);
			
		}
		
		/**
		 * Returns false when the cached version matches the current one, or when a build started
		 * less than the retry sleep time ago; with a 10 s setting, a build begun 4 s earlier is
		 * left alone. Otherwise, including a build older than that, it returns true.
		 */
		private boolean needToUpdateResult(CommonCache cache) throws NosqlCacheException {
			VersionUpdateCheckKey curVersions = cache.getCurrentVersion(mRequest.versions);
			CacheValue curValue = cache.getCacheValue(mRequest.rowKeys);
			
			if(curValue.getCachedVersion().compareVersion(curVersions) == 0) {
				return false;
			}
			
			if(curValue.getOnMakingStatus() == LongRunningExcutionStatus.ON_MAKING.getStatus()) {
				// still on making
				if(System.currentTimeMillis() - curValue.getOnMakingDate() < RuntimeAdaptableConfiguration.getInstance().getLongQueryExecutorRetrySleepTimeSec()*1000) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		public void run() {
				CommonCache cache = null;
				boolean isSuccess = false;
				try {
					gLogger.debug("Long Query Executed start");
					// Picks the cache backend by whether the row keys are a Redis key.
					cache = CacheSelector.getCommonCache(mRequest.rowKeys.isRedisKey());
					
					if(needToUpdateResult(cache)) {
						executeQueryAndUpdateCache(cache);
					}
					// Also reached when no update was needed, so only an exception leads to a
					// retry.
					isSuccess = true;
				} catch (NosqlCacheException nce) {
					gLogger.error("Long Query Executed failed.", nce);
					updateCacheStatusToFail(cache, mRequest.cachedResult);
					isSuccess = false;
				} catch (SQLException sqle) {
					gLogger.error("SQL Exception occured in Long Query Execution.", sqle);
					updateCacheStatusToFail(cache, mRequest.cachedResult);
					isSuccess = false;
				} finally {
					if(cache != null) {
						cache.close();
					}
				}
			
			// The request is taken off the pending list before any requeue; otherwise
			// hasSameRequest would match it and addLongRunningRequest would drop the retry.
			removeRequestFromList(mRequest.rowKeys);			
			// re-register request to queue if it has failed.
			if(isSuccess==false) {
				mRequest.retryCount++;
								
				try {
					// The sleep runs on the pool thread and keeps it busy for the retry interval;
					// if interrupted, the request is not requeued.
					Thread.sleep(RuntimeAdaptableConfiguration.getInstance().getLongQueryExecutorRetrySleepTimeSec()*1000);
					addLongRunningRequest(mRequest.executor, mRequest.binds, mRequest.rowKeys, mRequest.versions, mRequest.cachedResult, mRequest.retryCount);
				} catch (InterruptedException ie) {
					gLogger.error(ie.getMessage(), ie);
				}
			}
		}
	}

	public static final int MAX_LONG_QUERY_QUEUE_DEPTH = 100;
	
	private BlockingQueue<LongRunningQueryRequest> mLongRunningRequest = null;
	private ExecutorService	mLongRunnningExecutorService = null;
	
	/**
	 * Requests that were accepted but are not yet finished, used for duplicate checks by result
	 * key; each stays listed from queueing until its worker ends or the dispatcher discards it.
	 */
	private List<LongRunningQueryRequest> mRequestList = null;
	private ReentrantReadWriteLock requestListLock = new ReentrantReadWriteLock();
	
	/**
	 * Compares result keys under the read lock, so several checks can run at once while adds and
	 * removes wait.
	 */
	public boolean hasSameRequest(RowKeyList curRowKeys) {
		
		ReentrantReadWriteLock.ReadLock readLock = null;
		
		try {
			readLock = requestListLock.readLock();
			readLock.lock();
			
			for(LongRunningQueryRequest request : mRequestList){
				if (request != null && request.rowKeys != null && request.rowKeys.getResultKey().equals(curRowKeys.getResultKey())) {
					return true;
				}
			}
		} finally {
			if(readLock!=null) readLock.unlock();
		}
		
		return false;
	}
	
	private void addRequestToList(LongRunningQueryRequest request) {
		ReentrantReadWriteLock.WriteLock writeLock = null;
		
		try {
			writeLock = requestListLock.writeLock();
			writeLock.lock();
			mRequestList.add(request);
		} finally {
			if(writeLock!=null) writeLock.unlock();
		}
	}
	
	private void removeRequestFromList(RowKeyList curRowkeys) {
		
		ReentrantReadWriteLock.WriteLock writeLock = null;
		
		try {
			writeLock = requestListLock.writeLock();
			writeLock.lock();
			// Only the first match is removed; returning right after the removal avoids going on
			// with the for-each over a changed list.
			for(LongRunningQueryRequest request : mRequestList) {
				if(request!=null && request.rowKeys!=null &&  request.rowKeys.getResultKey().equals(curRowkeys.getResultKey() ) ) {
					mRequestList.remove(request);
					return;
				}	
			}
		} finally {
			if(writeLock!=null) writeLock.unlock();
		}
	}

	/**
	 * After three interrupted puts the request is dropped and taken off the list again.
	 */
	private void addRequestIntoQueue(LongRunningQueryRequest _request) {
		int failCnt = 0;
		// The request is listed before the put, so a worker that finishes it at once still finds
		// it to remove.
		addRequestToList(_request);
		// Each interrupted put waits 10 ms and tries again, up to three attempts in all.
		while (failCnt < 3) {
			try {
				this.mLongRunningRequest.put(_request);
				
				return;
			} catch (InterruptedException ie) {
				gLogger.warn(ie.getLocalizedMessage(), ie);
				try {
					failCnt++;
					Thread.sleep(10);
				} catch (InterruptedException ignoreException) {
				}
			}
		}
		removeRequestFromList(_request.rowKeys);
	}
	
	// Queues the request unless one with the same result key is already pending.
	public void addLongRunningRequest(CacheableExecutor _executor, List<Object> _binds, RowKeyList _rowKeys, VersionUpdateCheckKey _versions,CacheValue _cachedResult,int _retryCount) {
		LongRunningQueryRequest _request = new LongRunningQueryRequest();
		_request.executor = _executor; _request.binds = _binds; _request.rowKeys = _rowKeys; _request.versions = _versions;
		_request.cachedResult = _cachedResult; _request.retryCount = _retryCount;
		
	
		if(this.hasSameRequest(_rowKeys) == false)
		{
			addRequestIntoQueue(_request);
		}
	}

	/**
	 * Requests whose retryCount has reached the configured retry count are discarded and taken off
	 * the list, which ends the retry chain. With a count of 3, attempts 0, 1 and 2 run.
	 */
	@Override
	public void run() {
		while (gNeedToBeShutdown == false) {
			
			try {
				LongRunningQueryRequest _request = this.mLongRunningRequest.take();
				
				// The retry limit is read from the configuration for every request, so a change
				// also applies to requests already queued.
				if(_request.retryCount < RuntimeAdaptableConfiguration.getInstance().getLongQueryExecutorRetryCount()) {
					synchronized (this) {
						mLongRunnningExecutorService.execute(new LongRunningQueryExecutionThread(_request));
					}
				} else {
					removeRequestFromList(_request.rowKeys);
				}
				
			} catch (InterruptedException ie) {
				// An interrupt only ends the current wait; the loop continues until
				// gNeedToBeShutdown is set.
				gLogger.warn(ie.getMessage(), ie);
			}
		}
	}

}
