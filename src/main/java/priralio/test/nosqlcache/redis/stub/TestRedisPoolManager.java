/*
 * Keeps a set of Redis connection pools, one per configured server plus an optional master, and
 * moves each server pool between three states: waiting, running and failed. Three single-thread
 * workers drive the moves. One takes waiting pools and creates them, sending each to running on
 * success or to failed otherwise. One wakes on a signal and moves running pools that report
 * failure into the failed queue. One drains the failed queue, closes pools with no active
 * connections and requeues them as waiting, while callers get connections only from the running
 * list, guarded by a read-write lock.
 */
package priralio.test.nosqlcache.redis.stub;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.RedisConnectionPolicy;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.FinalWrapper;

import org.slf4j.Logger;

import redis.clients.jedis.JedisPoolConfig;

public class TestRedisPoolManager {

    static final Logger gLogger = CLogger.getLogger(TestRedisPoolManager.class);

    /**
     * Counts failed pools that the failed-to-waiting worker holds aside between rounds instead of
     * keeping them in failedPoolList, so getFailedPoolSize can add them; it goes up once per pool
     * set aside and down once per pool put back.
     */
    AtomicLong mFailedCount = new AtomicLong(0);
    /**
     * When true, the constructor starts no workers or pools, the connection getters throw
     * ECODE_COMMON_NOSQL_BLOCK, getRunningPoolSize returns 0 and wakeUpFailCheckThread does
     * nothing.
     */
    public static boolean isRedisBlocking = false;
    /**
     * Lock and condition pair that the running-to-failed worker waits on in checkFailedPool until
     * wakeUpFailCheckThread signals it.
     */
    final ReentrantLock mFailCheckLocker = new ReentrantLock();
    final Condition mFailCountOver = mFailCheckLocker.newCondition();
    
    /**
     * Capacity of both the waiting and failed queues; put blocks while a queue already holds this
     * many pools.
     */
    static final int MAX_POOL_LIST = 10;
    /**
     * Number of interrupted put attempts after which addFailedPoolList and addWaitingPoolList
     * leave their loop without adding the pool.
     */
    static final int MAX_POOL_OPERATION_RETRY_COUNT = 10;
    /**
     * Milliseconds: the failed-queue worker sleeps this long between rounds, and getConnection
     * waits twice this when nothing is running yet.
     */
    static final int RETRY_CONNECTION_INTERVAL = 200;

    /**
     * Pool for the configured master server; it is created directly and never passes through the
     * waiting, running or failed lists.
     */
    TestRedisConnectionPool redisMasterPool = null;
    BlockingQueue<TestRedisConnectionPool> waitingPoolList = null;
    /**
     * Pools that serve connections; read under the read lock of readWriteLock and changed only
     * under its write lock.
     */
    ArrayList<TestRedisConnectionPool> runningPoolList = null;
    BlockingQueue<TestRedisConnectionPool> failedPoolList = null;

    /**
     * Loop condition for all three workers; set false just before they start.
     */
    boolean mNeedToStopAllThreadAndReleaseConnection = false;
    
    ReentrantReadWriteLock readWriteLock = null;

    
    static FinalWrapper<TestRedisPoolManager> singletone;

    /**
     * Double-checked lazy creation: the field is read once into a local, and only when it is null
     * does the thread lock the class, recheck and build the instance, so at most one manager is
     * constructed.
     */
    public static TestRedisPoolManager getPoolManager() {
        FinalWrapper<TestRedisPoolManager> holder = singletone;
        if (holder == null) {
            synchronized (TestRedisPoolManager.class) {
                if (singletone == null) {
                    singletone = new FinalWrapper<TestRedisPoolManager>(new TestRedisPoolManager());
                }
                holder = singletone;
            }
        }

        return holder.value;
    }

    /**
     * The queues must exist before the workers start because the waiting worker blocks on
     * waitingPoolList.take(), and the read-write lock must exist before a created pool is added to
     * the running list. waitForSetup runs whether or not pools were started.
     */
    private TestRedisPoolManager() {
        createStateQueue();
        readWriteLock = new ReentrantReadWriteLock();
        if(!TestRedisPoolManager.isRedisBlocking) {
        	startRedisPool();
        } else {
        	gLogger.warn("isRedisBlocking");
        }
        waitForSetup();
    }
    
    private void startRedisPool() {
        // Workers start before pools are queued so the waiting worker is already blocked on the
        // queue and creates each pool as it arrives.
        createThread();
        if (redisMasterPool == null) {
            //Create redis connection pool
            createWaitingPoolList();
        }
    }

    ExecutorService waitingToRunningThread = null;
    ExecutorService failedToWaitingThread = null;
    ExecutorService runningToFailedThread = null;

    /**
     * Each executor has one thread running one endless worker loop, so no transition ever runs
     * concurrently with itself.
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

    private void stopThread() {
        mNeedToStopAllThreadAndReleaseConnection = true;
        waitingToRunningThread.shutdown();
        failedToWaitingThread.shutdown();
        runningToFailedThread.shutdown();

        try {
            Thread.sleep(RETRY_CONNECTION_INTERVAL);
        } catch (InterruptedException ie) {
        }
        if (!waitingToRunningThread.isShutdown()) {
            waitingToRunningThread.shutdownNow();
        }
        if (!failedToWaitingThread.isShutdown()) {
            failedToWaitingThread.shutdownNow();
        }
        if (!runningToFailedThread.isShutdown()) {
            runningToFailedThread.shutdownNow();
        }
        waitingToRunningThread = null;
        failedToWaitingThread = null;
        runningToFailedThread = null;
    }
    
    private void createStateQueue() {
        waitingPoolList = new ArrayBlockingQueue<TestRedisConnectionPool>(MAX_POOL_LIST);
        runningPoolList = new ArrayList<TestRedisConnectionPool>();
        failedPoolList = new ArrayBlockingQueue<TestRedisConnectionPool>(MAX_POOL_LIST);
    }
    
    private void createWaitingPoolList() {

        // One config is shared by every pool built here: borrowing fails at once instead of
        // waiting when a pool is exhausted, connections are validated on borrow and on return, and
        // the total is capped by the configured maximum.
        JedisPoolConfig config = new JedisPoolConfig();
        config.setBlockWhenExhausted(false);
        config.setTestOnBorrow(true);
        config.setTestOnReturn(true);

        config.setMaxTotal(Configuration.getInstance().getRedisConnectionThreadCountMax()); //max total

        List<InetSocketAddress> uris = Configuration.getInstance().getRedisServerList();
        // Server pools are only queued here; the waiting worker calls createPool on each. With
        // more than MAX_POOL_LIST servers, put blocks until the worker has drained some.
        for(InetSocketAddress uri : uris) {
            TestRedisConnectionPool pool = new TestRedisConnectionPool(config, uri.getHostName(), uri.getPort(), (int) Configuration.getInstance().getRedisCalculatedTimeoutMilli());
            addWaitingPoolList(pool);
        }

        InetSocketAddress masterServer = Configuration.getInstance().getRedisMasterServer();
        if(masterServer != null) {
            // The master uses its own timeout and is created synchronously; the pool is kept
            // whatever createPool returns.
            redisMasterPool = new TestRedisConnectionPool(config, masterServer.getHostName(), masterServer.getPort(), (int) Configuration.getInstance().getRedisMasterCalculatedTimeoutMilli());
            redisMasterPool.createPool();
        }
        
    }

    public TestRedisConnectionPool getRedisMasterPool() throws NosqlCacheException {
        // Returns null when no master server is configured.
        if(TestRedisPoolManager.isRedisBlocking) throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        return redisMasterPool;
    }
    
    private void waitForSetup() {
        try {
            //쓰레드 시작후 Pool 리스트 넘겨주는데 소요되는 시간을 기다려준다.
            Thread.sleep(100);
        } catch (InterruptedException ie) {
        }
    }
    
    /**
     * Puts the pool on the failed queue unless it is already there, blocking while the queue is
     * full. An interrupted put is retried after 10 ms; once MAX_POOL_OPERATION_RETRY_COUNT
     * interrupts have occurred, the next pass skips the put and leaves without adding the pool.
     */
    private void addFailedPoolList(TestRedisConnectionPool failedPool) {
        int cnt = 0;
        while (true) {
            try {
                if (cnt < MAX_POOL_OPERATION_RETRY_COUNT) {
                    if (!failedPoolList.contains(failedPool)) {
                        failedPoolList.put(failedPool);
                    }
                }
                break;
            } catch (InterruptedException ie) {
                gLogger.warn("Retry to append current pool into failed list later", ie);
                cnt++;
                try {
                    Thread.sleep(10);
                }catch(InterruptedException ie2) {
                    gLogger.info("WAIT FAILED.", ie2);
                }
            }
        }
    }

    /**
     * Same contract as addFailedPoolList, for the waiting queue: a pool already queued is ignored,
     * a full queue blocks, and interrupts are retried up to MAX_POOL_OPERATION_RETRY_COUNT times.
     */
    private void addWaitingPoolList(TestRedisConnectionPool waitingPool) {
        int cnt = 0;
        while (true) {
            try {
                if (cnt < MAX_POOL_OPERATION_RETRY_COUNT) {
                    if(!waitingPoolList.contains(waitingPool)) {
                        waitingPoolList.put(waitingPool);
                    }
                }
                break;
            } catch (InterruptedException ie) {
                gLogger.warn("Retry to append current pool into waiting list later", ie);
                cnt++;
                try {
                    Thread.sleep(10);
                }catch(InterruptedException ie2) {
                    gLogger.info("WAIT FAILED.", ie2);
                }
            }
        }
    }
    
    /**
     * Takes the write lock so no reader is scanning runningPoolList while it grows; a pool already
     * present is not added twice.
     */
    private void addRunningPoolList(TestRedisConnectionPool runningPool) {
        ReentrantReadWriteLock.WriteLock writeLock = null;
        try {
            writeLock = readWriteLock.writeLock();
            writeLock.lock();
            if (!runningPoolList.contains(runningPool)) {
                runningPoolList.add(runningPool);
            }
        } finally {
            if (writeLock != null) {
                writeLock.unlock();
            }
        }
    }
    
    private int lastConnectionPoolPosition = 0;
    /**
     * Set to FIRST_LIGHT here and not reassigned in this class.
     */
    private RedisConnectionPolicy connectionPolicy = RedisConnectionPolicy.FIRST_LIGHT;
    
    /**
     * Hands out a connection from a running pool, choosing by connectionPolicy while holding the
     * read lock so checkFailedPool cannot remove pools during the scan. Failed pools are skipped;
     * an empty running list, or one where every pool is failed, ends in NosqlCacheException with
     * ECODE_REDIS_CONNECTION_FAILED.
     */
    public TestRedisConnection getConnection() throws NosqlCacheException {

        if(TestRedisPoolManager.isRedisBlocking) throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);

        TestRedisConnection connection = null;
        ReentrantReadWriteLock.ReadLock readLock = null;
        try {
            // When nothing is running yet but pools are still queued for startup, waits 400 ms
            // (RETRY_CONNECTION_INTERVAL * 2) before checking again, without the read lock so the
            // worker can add a running pool meanwhile.
            if (runningPoolList.size() == 0 && waitingPoolList.size() > 0) {
                try {
                    Thread.sleep(RETRY_CONNECTION_INTERVAL * 2);
                }catch(InterruptedException ie) {
                    gLogger.debug("Sleep failed", ie);
                }
            }
            readLock = readWriteLock.readLock();
            readLock.lock();

            // Checked again under the lock because the list may still be empty after the wait.
            if (runningPoolList.size() == 0) {
                throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
            }

            TestRedisConnectionPool pool = null;

            switch (connectionPolicy) {
            case ROUND_ROBIN:
                // Advances from the last position, wrapping with modulo, and tries each pool at
                // most once. With three pools and lastConnectionPoolPosition at 2, the tries go to
                // positions 0, 1, then 2.
                for (int i = 0; i < runningPoolList.size(); i++) {
                    lastConnectionPoolPosition++;
                    lastConnectionPoolPosition %= runningPoolList.size();
                    pool = runningPoolList.get(lastConnectionPoolPosition);
                    if (!pool.isFailed()) {
                        connection = (TestRedisConnection)pool.getConnection();
                        break;
                    }
                }

                break;

            case FIRST_LIGHT:
                // Picks the non-failed pool with the fewest active connections; the strict
                // comparison keeps the earliest on ties. Counts 3, 1, 1 select position 1, and the
                // position stays -1 when all pools are failed.
                int leastConnectionPoolPosition = -1;
                int leastConnection = Integer.MAX_VALUE;
                for (int position = 0; position < runningPoolList.size(); position++) {
                    if (!runningPoolList.get(position).isFailed()) {                    	
                        if(leastConnection > runningPoolList.get(position).getActiveConnectionThreadCount()) {                            
                            leastConnectionPoolPosition = position;
                            leastConnection = runningPoolList.get(position).getActiveConnectionThreadCount();                            
                        }
                    }
                }

                if (0 <= leastConnectionPoolPosition ) {
                    connection = (TestRedisConnection)runningPoolList.get(leastConnectionPoolPosition).getConnection();                    
                }

                break;
            default:
                //RFC Nothing to do.
                break;
            }

        } finally {
            if (readLock != null) {
                readLock.unlock();
            }
        }

        // Null here means no non-failed pool was found or the chosen pool gave no connection.
        if (null == connection) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
        }
        return connection;
    } 

    /**
     * Returns a connection from the first running, non-failed pool in list order that is not the
     * given connection's parent pool, or the result of getConnection when the argument is null.
     */
    public TestRedisConnection getConnectionFromOtherPool(TestRedisConnection connection) throws NosqlCacheException {

        if(TestRedisPoolManager.isRedisBlocking) throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        if (connection == null) {
            return getConnection();
        }
        TestRedisConnection anotherConnection = null;
        ReentrantReadWriteLock.ReadLock readLock = null;
        try {
            readLock = readWriteLock.readLock();
            readLock.lock();
            if (runningPoolList.size() == 0) {
                throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
            }
            // With only one running pool, it is used even when it is the parent pool, and its
            // failed state is not checked.
            if (runningPoolList.size() == 1) {
                anotherConnection = (TestRedisConnection)runningPoolList.get(0).getConnection();
            } else {
                for (int position = 0; position < runningPoolList.size(); position++) {
                    TestRedisConnectionPool pool = runningPoolList.get(position);
                    if (!pool.isFailed() && !pool.equals(connection.getParentPool())) {
                        anotherConnection = (TestRedisConnection)pool.getConnection();
                        break;
                    }
                }
            }
        } finally {
            if (readLock != null) {
                readLock.unlock();
            }
        }
        if (null == anotherConnection) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
        }
        return anotherConnection;
    }
    
    /**
     * Returns a new connection from the given connection's parent pool only while that pool is
     * still in the running list and not failed; otherwise throws. A null argument falls back to
     * getConnection.
     */
    public TestRedisConnection getConnectionFromSamePool(TestRedisConnection connection) throws NosqlCacheException {

        if(TestRedisPoolManager.isRedisBlocking) throw new NosqlCacheException(NosqlCacheException.ECODE_COMMON_NOSQL_BLOCK);
        if (connection == null) {
            return getConnection();
        }
        TestRedisConnection anotherConnection = null;
        ReentrantReadWriteLock.ReadLock readLock = null;
        try {
            readLock = readWriteLock.readLock();
            readLock.lock();

            if (runningPoolList.size() == 0) {
                throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"There is no availiable pools in RedisPoolManager."});
            }
            
            for (int position = 0; position < runningPoolList.size(); position++) {
                TestRedisConnectionPool pool = runningPoolList.get(position);
                if (!pool.isFailed() && pool.equals(connection.getParentPool())) {
                    anotherConnection = (TestRedisConnection)pool.getConnection();
                    break;
                }
            }
            
        } finally {
            if (readLock != null) {
                readLock.unlock();
            }
        }
        if (null == anotherConnection) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_REDIS_CONNECTION_FAILED, new String[]{"This pool has already expired. So the new connection from this pool could be retrieved."});
        }
        return anotherConnection;
    }

    /**
     * Blocks on the waiting queue and creates each pool taken; success makes it running, failure
     * sends it to the failed queue, where the failed worker retries it later.
     */
    class MovePoolFromWaitingToRunningThread extends Thread {
        public void run() {
            while (!mNeedToStopAllThreadAndReleaseConnection) {
                try {
                    TestRedisConnectionPool waitingPool = waitingPoolList.take();
                    if (waitingPool.createPool()) {
                        addRunningPoolList(waitingPool);
                    } else {
                        addFailedPoolList(waitingPool);
                    }
                } catch (InterruptedException ie) {
                    gLogger.warn(ie.getMessage(), ie);
                }
            }
        }
    }

    /**
     * Retries failed pools in rounds. Each round returns the pools held aside last round to the
     * failed queue, blocks for one pool, then drains the rest with poll. A pool with no active
     * connections whose connections all close is reset and requeued as waiting; any other is held
     * aside for the next round and counted in mFailedCount. Rounds are RETRY_CONNECTION_INTERVAL
     * ms apart.
     */
    class MovePoolFromFailedToWaitingThread extends Thread {
        public void run() {
            List<TestRedisConnectionPool> refailedList = new ArrayList<TestRedisConnectionPool>();
            while (!mNeedToStopAllThreadAndReleaseConnection) {
                gLogger.info("[MovePoolFromFailedToWaitingThread] ########## Start ##########");
                try {
                    TestRedisConnectionPool failedPool = null;

                    // Each pool put back lowers mFailedCount by one, matching the increment made
                    // when it was set aside, so two pools held aside bring the count from 2 back
                    // to 0 before the drain.
                    for (TestRedisConnectionPool refailedOne : refailedList) {
                        failedPoolList.put(refailedOne);
                        mFailedCount.decrementAndGet();
                    }
                    refailedList.clear();

                    // take blocks until at least one pool is queued; poll below returns null once
                    // the queue is empty, which ends the drain.
                    failedPool = (TestRedisConnectionPool)failedPoolList.take();

                    while (failedPool != null) {
                        gLogger.info("[MovePoolFromFailedToWaitingThread] Exist failedPool(Active Count::"+failedPool.getActiveConnectionThreadCount()+")");
                        gLogger.info("[MovePoolFromFailedToWaitingThread] hasAnyActiveConnections::"+failedPool.hasAnyActiveConnections());
                        if (!failedPool.hasAnyActiveConnections()) {
                            if (failedPool.closeAllConnection()) {
                                gLogger.info("[MovePoolFromFailedToWaitingThread] closeAllConnection Success");
                                // The error count is cleared before the pool is queued for another
                                // createPool attempt.
                                failedPool.clearCurrentErrorCountAfterReconnection();
                                addWaitingPoolList(failedPool);
                            } else {
                                gLogger.info("[MovePoolFromFailedToWaitingThread] closeAllConnection Fail");
                                refailedList.add(failedPool);
                                mFailedCount.incrementAndGet();
                            }
                        } else {
                            refailedList.add(failedPool);
                            mFailedCount.incrementAndGet();
                        }
                        failedPool = failedPoolList.poll();
                    }
                    gLogger.info("[MovePoolFromFailedToWaitingThread] RETRY_CONNECTION_INTERVAL::"+RETRY_CONNECTION_INTERVAL);
                    gLogger.info("[MovePoolFromFailedToWaitingThread] ########## End ##########");

                    Thread.sleep(RETRY_CONNECTION_INTERVAL);                    
                } catch (InterruptedException ie) {
                    gLogger.warn(ie.getMessage(), ie);
                }
            }
        }
    }

    /**
     * Each pass of checkFailedPool waits for one signal, so failed pools leave the running list
     * only after someone calls wakeUpFailCheckThread.
     */
    class MovePoolFromRunningToFailedThread extends Thread {
        public void run() {
            while (!mNeedToStopAllThreadAndReleaseConnection) {
                try {
                    // blocks until woken up by wakeUpFailCheckThread()
                    checkFailedPool();
                } catch (InterruptedException ie) {
                    gLogger.warn(ie.getMessage(), ie);
                }
            }
        }
    }

    /**
     * Signals every thread waiting in checkFailedPool; a condition signal is not stored, so a call
     * made while the worker is not waiting has no effect on it.
     */
    public void wakeUpFailCheckThread() {
        if(!TestRedisPoolManager.isRedisBlocking) {
            try {
                mFailCheckLocker.lock();
                mFailCountOver.signalAll();
            } finally {
                if (mFailCheckLocker.isLocked() && mFailCheckLocker.isHeldByCurrentThread()) {
                    mFailCheckLocker.unlock();
                }
            }            
        }
    }
    
    /**
     * Waits on mFailCountOver, which releases mFailCheckLocker while waiting, then takes the write
     * lock so no getter is reading the running list. Failed pools are collected first and removed
     * afterwards, because removing from an ArrayList during its for-each loop would throw
     * ConcurrentModificationException. Each removed pool goes to the failed queue.
     */
    public void checkFailedPool() throws InterruptedException {
        ReentrantReadWriteLock.WriteLock writeLock = null;
        try {
            mFailCheckLocker.lock();
            mFailCountOver.await();
            writeLock = readWriteLock.writeLock();
            writeLock.lock();
            List<TestRedisConnectionPool> failedPools = new ArrayList<TestRedisConnectionPool>();
            for (TestRedisConnectionPool pool : runningPoolList) {
                if(pool.isFailed()) {
                    failedPools.add(pool);
                }
            }
            
            for (TestRedisConnectionPool pool : failedPools) {
                runningPoolList.remove(pool);
                addFailedPoolList(pool);
            }
        } finally {
            // If await was interrupted, the write lock was never taken and writeLock stays null,
            // so only the condition lock is released.
            if (mFailCheckLocker.isLocked() && mFailCheckLocker.isHeldByCurrentThread()) {
                mFailCheckLocker.unlock();
            }
            if(null != writeLock) {
                writeLock.unlock();
            }    
        }
    }

    /**
     * Takes a connection from the master pool and from each running pool under the read lock. When
     * isRedisBlocking is set, getRedisMasterPool throws, the stack trace is printed and the
     * returned list is empty.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<TestRedisConnection> getAllConnectionList() {
        List list = new ArrayList<TestRedisConnection>();
        ReentrantReadWriteLock.ReadLock readLock = null;
        try {
            readLock = readWriteLock.readLock();
            readLock.lock();
            // The master connection comes first, when a master is configured, then one connection
            // per running pool.
            if (getRedisMasterPool() != null) {
                list.add(getRedisMasterPool().getConnection());
            }

            for(TestRedisConnectionPool pool : runningPoolList) {
                list.add(pool.getConnection());
            }

        } catch(NosqlCacheException e) {
            e.printStackTrace();
            return list;
        } finally {
            if(null != readLock) {
                readLock.unlock();
            }
        }
        return list;
    }

    /**
     * Returns 0 while isRedisBlocking is set, without taking the lock.
     */
    public int getRunningPoolSize() {
        int result = 0;
        if(!TestRedisPoolManager.isRedisBlocking) {
            ReentrantReadWriteLock.ReadLock readLock = null;
            try {
                readLock = readWriteLock.readLock();
                readLock.lock();
                result = runningPoolList.size();
            } finally {
                if (null != readLock) {
                    readLock.unlock();
                }
            }            
        }
        return result;        
    }

    public int getWaitingPoolSize() {
        if(null == waitingPoolList) 
            return 0;
        return waitingPoolList.size();
    }

    /**
     * Counts pools queued as failed plus those the failed worker holds aside between rounds, so a
     * pool is counted while it waits to be retried in either place.
     */
    public int getFailedPoolSize() {
        if(null == failedPoolList) 
            return 0;        
        return failedPoolList.size() + (int)mFailedCount.get();
    }
}
