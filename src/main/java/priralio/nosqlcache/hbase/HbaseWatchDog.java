/*
 * Runs a periodic HBase health check and drives the region blocker from it. A single-thread
 * scheduler runs the check at a configured fixed rate. Each run arms a Timer that calls blockAll
 * if tableExists has not returned within the configured timeout, and the run calls unBlockAll when
 * it returns in time. An exception from the check sets isTerminated, and later runs then do
 * nothing until checkTerminated replaces the scheduler.
 */
package priralio.nosqlcache.hbase;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public class HbaseWatchDog {
    private Logger mLogger = CLogger.getLogger(HbaseWatchDog.class);

    private static HbaseWatchDog sInstance = null;

    private static ScheduledExecutorService mScheduledExecutorService;

    /**
     * Set false in runExecutor and true when a check throws.
     */
    public static boolean isTerminated = false;

    public static HbaseWatchDog getInstance() {
        if (null == sInstance) {
            synchronized (HbaseWatchDog.class) {
                if (null == sInstance) {
                    sInstance = new HbaseWatchDog();
                }
            }
        }

        return sInstance;
    }

    private HbaseWatchDog() {
        runExecutor();
    }

    /**
     * When a scheduler exists and a check has failed, a new one is started either way, because a
     * failed shutdown also nulls the scheduler before onFailed calls back here.
     */
    public void checkTerminated() {
        if (null == mScheduledExecutorService) {
            runExecutor();
        } else if (isTerminated) {
            shutdown(new ShutdownCallback() {
                @Override
                public void onComplete() {
                    runExecutor();
                }

                @Override
                public void onFailed() {
                    checkTerminated();
                }
            });
        }

    }

    private void runExecutor() {
        if (null == mScheduledExecutorService) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        mLogger.info("WatchDog Start");
        // Initial delay is 0, so the first check runs as soon as the task is scheduled.
        isTerminated = false;
        mScheduledExecutorService.scheduleAtFixedRate(mWatchDogRunnable, 0, Configuration.getInstance().getHbaseFullBlockingWatchDogCheckIntervalMilli(), TimeUnit.MILLISECONDS);
    }

    private void shutdown(ShutdownCallback callback) {
        if (null != mScheduledExecutorService) {
            mLogger.info("Shutdown Start");
            mScheduledExecutorService.shutdown();
            boolean isSuccess = true;
            try {
                // Waits up to 60 sec, then interrupts the task and waits another 60 sec; a second
                // timeout is only logged and still counts as success.
                if (!mScheduledExecutorService.awaitTermination(60, TimeUnit.SECONDS)) {
                    mScheduledExecutorService.shutdownNow();
                    if (!mScheduledExecutorService.awaitTermination(60, TimeUnit.SECONDS))
                        mLogger.error("Shutdown Error");
                }
            } catch (InterruptedException ie) {
                isSuccess = false;
                mScheduledExecutorService.shutdownNow();
                Thread.currentThread().interrupt();
            } finally {
                // Cleared in all cases so runExecutor creates a new scheduler instead of reusing a
                // shut-down one.
                mScheduledExecutorService = null;
                if(isSuccess) {
                    mLogger.info("Shutdown Complete");
                    if(null != callback) {
                        callback.onComplete();
                    }
                } else {
                    mLogger.info("Shutdown Failed");
                    if(null != callback) {
                        callback.onFailed();
                    }
                }
            }
        }
    }

    private Runnable mWatchDogRunnable = new Runnable() {
        // Volatile because the Timer thread writes it and the scheduler thread reads it.
        volatile boolean isTimeover = true;

        @Override
        public void run() {
            if (!isTerminated) {
                try {
                    isTimeover = false;
                    // block all shards if the table check does not answer in time
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() 
                    {
                        @Override
                        public void run() {
                            isTimeover = true;
                            HBaseRegionBlocker.getBlocker().blockAll();
                            this.cancel();
                        }
                    }
                    , Configuration.getInstance().getHbaseFullBlockingWatchDogTimeoutMilli());

                    HBaseConnectionPool.getConnectionFactory().tableExists();

                    // Example: with a 5000 ms timeout and a 7000 ms check, the timer blocks all
                    // shards at 5000 ms and this branch is skipped. Shards stay blocked until a
                    // later run finishes in time.
                    if (!isTimeover) {
                        HBaseRegionBlocker.getBlocker().unBlockAll();
                    }

                    timer.cancel();
                } catch (Exception e) {
                    // The exception is swallowed, so the task keeps firing, but later runs skip
                    // their body while this flag is true.
                    isTerminated = true;
                }
            }
        }
    };

    private interface ShutdownCallback {
        void onComplete();
        void onFailed();
    }
}
