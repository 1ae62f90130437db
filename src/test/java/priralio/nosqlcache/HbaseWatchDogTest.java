/*
 * Checks that the HBase watchdog blocks shards while no HBase answers, and lifts the block once
 * one starts. A personal read afterwards is stored in HBase again. Order matters: getInstance
 * starts the watchdog before LocalHBase.start, and only shards 00 and 57 are sampled.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertEquals;
import static priralio.nosqlcache.TestSupport.*;

import java.util.concurrent.Callable;

import priralio.nosqlcache.hbase.HBaseRegionBlocker;
import priralio.nosqlcache.hbase.HbaseWatchDog;

import org.junit.Test;

/**
 * J11: runs in a JVM of its own, where HBase is started only after the watchdog has found it
 * silent.
 */
public class HbaseWatchDogTest {

    /**
     * Returns true only when both sampled shards are in the wanted state, so waitUntil keeps
     * polling while only one has changed.
     */
    static Callable<Boolean> blocked(final boolean blocked) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return HBaseRegionBlocker.getBlocker().hasBlockedShard("00") == blocked
                        && HBaseRegionBlocker.getBlocker().hasBlockedShard("57") == blocked;
            }
        };
    }

    @Test
    public void watchDogBlocksAllShardsUntilHBaseAnswers() throws Exception {
        HbaseWatchDog.getInstance();
        waitUntil("the silent HBase blocks all shards", 30000, blocked(true));

        LocalHBase.start();
        waitUntil("the answering HBase unblocks them", 60000, blocked(false));

        waitForRedis();
        String saId = "S" + RUN + "57";
        setRows(saId, "a");
        NosqlResultCache cache = new NosqlResultCache();
        cache.getCachedResult(new CountingDao(), binds(saId), personalKeys(sqlId("DogSvc"), saId), new VersionUpdateCheckKey("PT_VO_WATCH_HISTORY", saId));
        // HBASE_DB shows the read went to the database and stored its rows in HBase. A blocked
        // shard reports USERDB instead.
        assertEquals(NosqlCacheType.HBASE_DB, cache.getLastExecutionCacheType());
    }
}
