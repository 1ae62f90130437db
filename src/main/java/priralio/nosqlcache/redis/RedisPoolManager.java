/*
 * Keeps a set of Redis connection pools moving through three states, waiting, running and failed,
 * with one single-thread executor per move. Pools built from the configured server list enter the
 * waiting queue. Mover 1 creates each pool and puts it in the running list or the failed queue.
 * Mover 3 sleeps until wakeUpFailCheckThread signals, then moves failed-flagged running pools to
 * the failed queue under the write lock. Mover 2 periodically closes idle failed pools and returns
 * them to waiting. Callers take connections from running pools under the read lock, and the
 * runtime blocking flag stops the movers and makes the getters throw.
 */
package priralio.nosqlcache.redis;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.ConfigurationChangeListener;
import priralio.nosqlcache.conf.RedisConnectionPolicy;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.FinalWrapper;

import org.slf4j.Logger;

import redis.clients.jedis.JedisPoolConfig;

public class RedisPoolManager implements ConfigurationChangeListener {

	final static Logger gLogger = CLogger.getLogger(RedisPoolManager.class);

	/**
	 * Counts the pools mover 2 holds aside in its refailed list between rounds; getFailedPoolSize
	 * adds it to the queue size so those pools still count as failed.
	 */
	AtomicLong mFailedCount = new AtomicLong(0);  
	/**
	 * Guards mFailCountOver, which mover 3 awaits in checkFailedPool and wakeUpFailCheckThread
	 * signals.
	 */
	final ReentrantLock mFailCheckLocker = new ReentrantLock();
	final Condition mFailCountOver = mFailCheckLocker.newCondition();
	/**
	 * Capacity of both queues; put blocks once 10 pools are queued.
	 */
	final static int MAX_POOL_LIST = 10;
	/**
	 * The add methods give up after this many interrupted put attempts.
	 */
	final static int MAX_POOL_OPERATION_RETRY_COUNT = 10;
	/**
	 * Configured seconds times 1000, so 5 s gives 5000 ms; it is read once at class
	 * initialisation, so later configuration changes do not reach it.
	 */
	final static long RETRY_CONNECTION_INTERVAL = Configuration.getInstance().getRedisRetryIntervalSec() * 1000; 
	
	/**
	 * Created directly in createWaitingPoolList and never queued, so the movers never move it;
	 * startRedisPool also uses its null state to decide whether to build the pools.
	 */
	RedisConnectionPool redisMasterPool = null;	
	
	
	/**
	 * Last seen blocking state; updateConfigurations compares against it so only a change of state
	 * stops or starts the movers.
	 */
	boolean isRedisBlocking = false;

	/**
	 * Going to blocking stops the movers but leaves pools in the lists; going back restarts the
	 * movers, which resume on those same lists.
	 */
	public void updateConfigurations() {
		if(isRedisBlocking != RuntimeAdaptableConfiguration.getInstance().isRedisBlocking()) {
			isRedisBlocking = RuntimeAdaptableConfiguration.getInstance().isRedisBlocking();
			if(isRedisBlocking) {
				stopThread();
			} else {
				startRedisPool();
			}
		}
	}

	/**
	 * The three queues are created once in the constructor, so their contents survive a stop and
	 * restart; runningPoolList is changed only under the write lock of readWriteLock.
	 */
	BlockingQueue<RedisConnectionPool> waitingPoolList = null;
	ArrayList<RedisConnectionPool> runningPoolList = null;
	BlockingQueue<RedisConnectionPool> failedPoolList = null;
	/**
	 * Volatile so the mover threads see the value written by stopThread and createThread.
	 */
	volatile boolean mNeedToStopAllThreadAndReleaseConnection = false;
	ReentrantReadWriteLock readWriteLock = null;

	/**
	 * Holder for the single instance, filled at most once under the class lock.
	 */
	static FinalWrapper<RedisPoolManager> singletone;


	/**
	 * The field is read once into a local, so the null check and the returned value come from the
	 * same read; a second check inside the lock keeps two racing callers from each building an
	 * instance.
	 */
	public static RedisPoolManager getPoolManager() {

		FinalWrapper<RedisPoolManager> holder = singletone;
		if (holder == null) {
			synchronized (RedisPoolManager.class) {
				if (singletone == null) {
					singletone = 
							new FinalWrapper<RedisPoolManager>(new RedisPoolManager());
				}
				holder = singletone;
			}
		}

		return holder.value;
	}

	/**
	 * The queues and the lock are created before startRedisPool because mover 1 starts taking from
	 * waitingPoolList and calling addRunningPoolList at once.
	 */
	private RedisPoolManager() {
		RuntimeAdaptableConfiguration.getInstance().addConfigurationChangeListener(this);
		createStateQueue();
		readWriteLock = new ReentrantReadWriteLock();
		
		isRedisBlocking = RuntimeAdaptableConfiguration.getInstance().isRedisBlocking();
		if(!isRedisBlocking) {
			startRedisPool();
		} else {
			gLogger.warn("isRedisBlocking");
		}
	}

	/**
	 * The movers start before the pools are queued, so mover 1 drains the waiting queue as pools
	 * arrive; with more than 10 servers, put blocks until it takes one.
	 */
	private void startRedisPool() { 
		createThread();
		if(redisMasterPool == null)
			createWaitingPoolList();
	}

	/**
	 * Each executor runs exactly one mover loop; the numbers match the thread comments below.
	 */
	ExecutorService waitingToRunningThread = null; // 1
	ExecutorService failedToWaitingThread = null;  // 2
	ExecutorService runningToFailedThread = null;  // 3

	/**
	 * The stop flag must be cleared before the loops start, or each would exit on its first check.
	 */
	private void createThread() {
		mNeedToStopAllThreadAndReleaseConnection = false;

		waitingToRunningThread = Executors.newFixedThreadPool(1);
		failedToWaitingThread = Executors.newFixedThreadPool(1);
		runningToFailedThread = Executors.newFixedThreadPool(1);

		waitingToRunningThread.execute(new MovePoolFromWaitingToRunningThread());
		failedToWaitingThread.execute(new MovePoolFromFailedToWaitingThread());
		runningToFailedThread.execute(new MovePoolFromRunningToFailedThread());
	}
	
	 

	/**
	 * The flag is set first, so each mover loop exits at its next check. A mover still waiting on
	 * its queue, condition or sleep after 200 ms is interrupted, and each is awaited for up to 1 s.
	 */
	private void stopThread() {
		mNeedToStopAllThreadAndReleaseConnection = true;
		waitingToRunningThread.shutdown();
		failedToWaitingThread.shutdown();
		runningToFailedThread.shutdown();
		try { Thread.sleep(200);  } catch(InterruptedException ie) { }
		if (!waitingToRunningThread.isTerminated()) {
			waitingToRunningThread.shutdownNow();
		} 
		
		if (!failedToWaitingThread.isTerminated()) {
			failedToWaitingThread.shutdownNow();
		} 
		
		if (!runningToFailedThread.isTerminated()) {
			runningToFailedThread.shutdownNow();
		} 
		// the movers must have ended before a restart clears the flag again
		try {
			waitingToRunningThread.awaitTermination(1, TimeUnit.SECONDS);
			failedToWaitingThread.awaitTermination(1, TimeUnit.SECONDS);
			runningToFailedThread.awaitTermination(1, TimeUnit.SECONDS);
		} catch(InterruptedException ie) { }
		
		// createThread assigns fresh executors on the next start.
		waitingToRunningThread = null;
		failedToWaitingThread = null;
		runningToFailedThread = null;
	}

	private void createStateQueue() {
		waitingPoolList = new ArrayBlockingQueue<RedisConnectionPool>(MAX_POOL_LIST);
		runningPoolList = new ArrayList<RedisConnectionPool>();
		failedPoolList = new ArrayBlockingQueue<RedisConnectionPool>(MAX_POOL_LIST);
	}

	/**
	 * One config is shared by all pools: borrowing from an exhausted pool fails at once instead of
	 * waiting, and connections are validated when borrowed and returned.
	 */
	private void createWaitingPoolList() {

		JedisPoolConfig config = new JedisPoolConfig();
		config.setBlockWhenExhausted(false);
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		config.setMaxTotal(Configuration.getInstance().getRedisConnectionThreadCountMax());
		
		List<InetSocketAddress> uris = Configuration.getInstance().getRedisServerList() ;

		for(InetSocketAddress uri : uris)
		{
			// Each server gets its own pool with the calculated timeout narrowed to int.
			RedisConnectionPool pool = new RedisConnectionPool(config, uri.getHostName(), uri.getPort(), (int)Configuration.getInstance().getRedisCalculatedTimeoutMilli());
			addWaitingPoolList(pool);
		}

		// The master pool is created here at once rather than through the waiting queue, and it
		// never enters the running list, so no policy selects it.
		InetSocketAddress masterServer = Configuration.getInstance().getRedisMasterServer();
		if(masterServer != null) {
			redisMasterPool = new RedisConnectionPool(config, masterServer.getHostName(), masterServer.getPort(), (int)Configuration.getInstance().getRedisMasterCalculatedTimeoutMilli());
			redisMasterPool.createPool();
		}
	}
	/**
	 * Returns null when no master server is configured.
	 */
	public RedisConnectionPool getRedisMasterPool() throws NosqlCacheException {
		if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);

		return redisMasterPool;
	}

	/**
	 * A pool already queued is skipped. An interrupted put is retried after 10 ms; after 10
	 * interruptions cnt reaches the limit and the pool is dropped without being queued.
	 */
	private void addFailedPoolList(RedisConnectionPool failedPool) {
		int cnt = 0; 
		while(true) {
			try { 
				if(cnt < MAX_POOL_OPERATION_RETRY_COUNT && !failedPoolList.contains(failedPool)) {
					failedPoolList.put(failedPool);
					break;
				}
				break;
			} catch(InterruptedException ie) {
				gLogger.warn("Retry to append current pool into failed list later", ie);
				cnt++;
				try {Thread.sleep(10);} catch(InterruptedException ie2) { gLogger.warn("WAIT FAILED.", ie2);}
			} 
		}
	}

	/**
	 * Same rules as addFailedPoolList, applied to the waiting queue.
	 */
	private void addWaitingPoolList(RedisConnectionPool waitingPool) {
		int cnt = 0; 
		while(true) {
			try { 
				if(cnt < MAX_POOL_OPERATION_RETRY_COUNT && !waitingPoolList.contains(waitingPool)) {
					waitingPoolList.put(waitingPool);
					break;
				}
				break;
			} catch(InterruptedException ie) {
				gLogger.warn("Retry to append current pool into waiting list later", ie);
				cnt++;
				try {Thread.sleep(10);} catch(InterruptedException ie2) { gLogger.warn("WAIT FAILED.", ie2);}
			} 
		}
	}

	/**
	 * The write lock keeps getters holding the read lock from seeing the list mid-change; a pool
	 * already listed is not added twice.
	 */
	private void addRunningPoolList(RedisConnectionPool runningPool) {
		ReentrantReadWriteLock.WriteLock writeLock = null;
		try {
			writeLock = readWriteLock.writeLock();
			writeLock.lock();
			if(!runningPoolList.contains(runningPool)) {
				runningPoolList.add(runningPool);
			}
		} finally {
			if(writeLock != null ) {
				writeLock.unlock();
			}
		}
	}

	// for policy
	private AtomicInteger lastConnectionPoolPosition = new AtomicInteger(0);
	/**
	 * The FIRST_LIGHT branch runs only when this field holds that value.
	 */
	private RedisConnectionPolicy connectionPolicy = RedisConnectionPolicy.ROUND_ROBIN;

	/**
	 * Fails fast while blocking. Otherwise it picks one running pool by policy under the read lock
	 * and returns that pool's connection; it does not try a second pool if the chosen pool yields
	 * none.
	 */
	public RedisConnection getConnection() throws NosqlCacheException {
		RedisConnection connection = null; 

		if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);

		ReentrantReadWriteLock.ReadLock readLock = null;
		try {
			// An empty running list while waiting pools exist means pools are still being created.
			// The wait comes before the read lock, so thread 1 can add a running pool meanwhile.
			if(runningPoolList.size() == 0 && waitingPoolList.size() > 0) {
				try{
					Thread.sleep(400);
				} catch(InterruptedException ie) {
					gLogger.debug("Sleep failed", ie);
				}
			}
			readLock = readWriteLock.readLock();
			readLock.lock();

			if(runningPoolList.size() == 0) {
				throw new NosqlCacheException(
						NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, 
						new String[]{"There is no availiable pools in RedisPoolManager."});
			} 
			switch(connectionPolicy) {
			case ROUND_ROBIN :
			{
				// The position is advanced before use, so with 3 running pools and position 0 the
				// order is 1, 2, 0. The modulo keeps the index in range after the list has shrunk,
				// and the atomic update keeps it in range when threads advance it together.
				// Failed pools are skipped for at most one full pass.
				for(int i = 0; i < runningPoolList.size(); i++) {
					final int size = runningPoolList.size();
					int position = lastConnectionPoolPosition.updateAndGet(p -> (p + 1) % size);

					RedisConnectionPool pool = runningPoolList.get(position);
					if(!pool.isFailed()) {
						connection = (RedisConnection)pool.getConnection();
						break;
					} 
				}
			} 
			break;	
			// Picks the non-failed pool with the fewest active connections; the strict comparison
			// sends ties to the earliest index, so counts 3, 1, 1 choose index 1.
			case FIRST_LIGHT : {
				int leastConnectionPoolPosition = -1;
				int leastConnection = Integer.MAX_VALUE;
				for(int i = 0; i < runningPoolList.size(); i++) {
					if (!runningPoolList.get(i).isFailed() && leastConnection > (runningPoolList.get(i).getActiveConnectionThreadCount())) {
						leastConnectionPoolPosition = i;
						leastConnection = runningPoolList.get(i).getActiveConnectionThreadCount();
					}
				}
				if(0 <= leastConnectionPoolPosition) {
					connection = (RedisConnection)runningPoolList.get(leastConnectionPoolPosition).getConnection();
				}
			} break;	
			// Any other policy leaves connection null, which ends in the exception below.
			default : ;
			}

		} finally {
			if(readLock != null) {
				readLock.unlock();
			}
		}
		// One exception covers both no usable pool and a chosen pool that returned no connection.
		if(null == connection) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
		}
		return connection;
	}

	/**
	 * Without a connection to avoid, it falls back to getConnection. With several running pools it
	 * takes the first non-failed pool in list order other than the connection's parent, so it
	 * always prefers the lowest index.
	 */
	public RedisConnection getConnectionFromOtherPool(RedisConnection connection) throws NosqlCacheException {
		RedisConnection anotherConnection = null; 
		if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);

		if(connection == null) {
			return getConnection();
		} 

		ReentrantReadWriteLock.ReadLock readLock = null;
		try {
			readLock = readWriteLock.readLock();
			readLock.lock();
			if(runningPoolList.size() == 0) {
				throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
			} 
			// With a single running pool, its connection is returned even if it is the caller's
			// own pool, unless that pool has failed.
			if(runningPoolList.size() == 1) {
				if(!runningPoolList.get(0).isFailed())
					anotherConnection = (RedisConnection)runningPoolList.get(0).getConnection();
			} else {
				for(int i = 0; i < runningPoolList.size(); i++) {
					RedisConnectionPool pool = runningPoolList.get(i);
					if(!pool.isFailed() && !pool.equals(connection.getParentPool())) {
						anotherConnection = (RedisConnection)pool.getConnection();
						break;
					}
				}
			}
		} finally {
			if(readLock != null) {
				readLock.unlock();
			}
		}

		if(null == anotherConnection) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
		}
		return anotherConnection;
	}

	/**
	 * Succeeds only while the connection's parent pool is still in the running list and not
	 * failed; once mover 3 has removed it, the call throws.
	 */
	public RedisConnection getConnectionFromSamePool(RedisConnection connection) throws NosqlCacheException {
		RedisConnection anotherConnection = null; 
		if(RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
			throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);

		if(connection == null) {
			return getConnection();
		}

		ReentrantReadWriteLock.ReadLock readLock = null;
		try {
			readLock = readWriteLock.readLock();
			readLock.lock();
			if(runningPoolList.size() == 0) {
				throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
			} 

			for(int i = 0; i < runningPoolList.size(); i++) {
				RedisConnectionPool pool = runningPoolList.get(i);
				if(!pool.isFailed() && pool.equals(connection.getParentPool())) {
					anotherConnection = (RedisConnection)pool.getConnection();
					break;
				}
			}

		} finally {
			if(readLock != null) {
				readLock.unlock();
			}
		}

		if(anotherConnection == null) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"This pool has already expired. So the new connection from this pool could be retrieved."});
		}

		return anotherConnection;
	}

	// thread 1.
	class MovePoolFromWaitingToRunningThread extends Thread {
		public void run() {
			while(!mNeedToStopAllThreadAndReleaseConnection) {
				try {
					RedisConnectionPool waitingPool = RedisPoolManager.this.waitingPoolList.take();
					if(waitingPool.createPool()) {
						RedisPoolManager.this.addRunningPoolList(waitingPool);
					} else {
						RedisPoolManager.this.addFailedPoolList(waitingPool);
					}
				} catch(InterruptedException ie) {
					gLogger.warn(ie.getMessage(), ie);
				}
			}
		}
	}

	// thread 2.
	class MovePoolFromFailedToWaitingThread extends Thread {
		public void run() {
			List<RedisConnectionPool> refailedList = new ArrayList<RedisConnectionPool>();
			while(!mNeedToStopAllThreadAndReleaseConnection) {
				try {
					gLogger.info("[MovePoolFromFailedToWaitingThread] ########## Start ##########");
					RedisConnectionPool failedPool = null;
					// put pools that failed in the previous round back into the failed list
					for(RedisConnectionPool refailedOne : refailedList) {
						RedisPoolManager.this.failedPoolList.put(refailedOne);
						RedisPoolManager.this.mFailedCount.decrementAndGet();
					}
					refailedList.clear();

					failedPool = RedisPoolManager.this.failedPoolList.take();
					while (failedPool != null) {
						gLogger.info("[MovePoolFromFailedToWaitingThread] Exist failedPool(Active Count::" + failedPool.getActiveConnectionThreadCount() + ")");
						gLogger.info("[MovePoolFromFailedToWaitingThread] hasAnyActiveConnections::" + failedPool.hasAnyActiveConnections());
						// A pool still lending out connections is not closed, so borrowers are
						// never cut off; it waits a round.
						if(!failedPool.hasAnyActiveConnections()) {
							if(failedPool.closeAllConnection()) {
								gLogger.info("[MovePoolFromFailedToWaitingThread] closeAllConnection Success");
								// The error count is reset before requeueing so the pool is not
								// judged failed again on its old errors.
								failedPool.clearCurrentErrorCountAfterReconnection(); // clear error count.
								RedisPoolManager.this.addWaitingPoolList(failedPool);
							} else {
								gLogger.info("[MovePoolFromFailedToWaitingThread] closeAllConnection Fail");
								refailedList.add(failedPool);
								RedisPoolManager.this.mFailedCount.incrementAndGet();
							}
						} else {
							refailedList.add(failedPool);
							RedisPoolManager.this.mFailedCount.incrementAndGet();
						}
						failedPool = RedisPoolManager.this.failedPoolList.poll();
					}
					gLogger.info("[MovePoolFromFailedToWaitingThread] RETRY_CONNECTION_INTERVAL::" + RETRY_CONNECTION_INTERVAL + "ms");
					gLogger.info("[MovePoolFromFailedToWaitingThread] ########## End ##########");
					Thread.sleep(RETRY_CONNECTION_INTERVAL);
				} catch(InterruptedException ie) {
					gLogger.warn(ie.getMessage(), ie);
				}
			}
		}
	}

	// thread 3.
	class MovePoolFromRunningToFailedThread extends Thread {
		public void run() {
			while(!mNeedToStopAllThreadAndReleaseConnection) {
				try {
					checkFailedPool();
				} catch(InterruptedException ie) {
					gLogger.warn(ie.getMessage(), ie);
				}
			} 
		}
	}
 
	
	/**
	 * signalAll wakes mover 3 only if it is awaiting at that moment; a signal sent while it is
	 * sweeping is not kept.
	 */
	public void wakeUpFailCheckThread() {
		if(!RuntimeAdaptableConfiguration.getInstance().isRedisBlocking())
			try {
				mFailCheckLocker.lock();
				mFailCountOver.signalAll();
			} finally {
				if(mFailCheckLocker.isLocked() && mFailCheckLocker.isHeldByCurrentThread()) {
					mFailCheckLocker.unlock();
				} 
			}
	} 
	
	/**
	 * await releases mFailCheckLocker while waiting. After the signal the write lock is taken, so
	 * no getter picks a pool during removal. Failed pools are collected first and removed
	 * afterwards because removing while iterating the ArrayList would throw
	 * ConcurrentModificationException.
	 */
	public void checkFailedPool() throws InterruptedException {
		
		ReentrantReadWriteLock.WriteLock writeLock = null;
		try {
			mFailCheckLocker.lock();
			
			// wait until wakeUpFailCheckThread() signals
			mFailCountOver.await();
			
			writeLock = readWriteLock.writeLock();
			writeLock.lock();
			List<RedisConnectionPool> failedPools = new ArrayList<RedisConnectionPool>();
			for(RedisConnectionPool pool : runningPoolList) {
				if(pool.isFailed()) {
					failedPools.add(pool);
				}
			}
			
			for(RedisConnectionPool pool : failedPools) {
				runningPoolList.remove(pool);
				addFailedPoolList(pool);
			}
		} catch(InterruptedException ie) {
			throw ie;
		} finally {
			// writeLock stays null when await was interrupted, so only a lock actually taken is
			// released.
			if(mFailCheckLocker.isLocked() && mFailCheckLocker.isHeldByCurrentThread()) {
				mFailCheckLocker.unlock();
			} 
			if(null != writeLock) writeLock.unlock();			
		}
	}

	/**
	 * Reports 0 while the blocking flag is set, even if pools remain listed.
	 */
	public int getRunningPoolSize() {
		int result = 0;
		if(!isRedisBlocking) {
			ReentrantReadWriteLock.ReadLock readLock = null;
			try {
				readLock = readWriteLock.readLock();
				readLock.lock();
				result = runningPoolList.size();
			} finally {
				if(null != readLock) {
					readLock.unlock();
				}
			}
		}
		return result;
	}

	public int getWaitingPoolSize() {
		if(null == waitingPoolList) {
			return 0;
		}
		return waitingPoolList.size();
	}

	public int getFailedPoolSize() {
		if(null == failedPoolList) {
			return 0;
		}
		// Adds the pools mover 2 is holding aside, which are in neither queue during a round.
		return (failedPoolList.size() +(int)mFailedCount.get());
	}
}
