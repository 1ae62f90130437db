/*
 * Exercises CLogger output while LoggingPolicyImpl changes it at run time, and checks the results
 * by reading the whole file at Configuration's log path. Each message carries RUN, so the string
 * searches match only lines written by this run of the test. A fresh LoggingPolicyImpl changes the
 * behaviour of the already created gLogger, so the policy acts as shared state. That is why every
 * changed setting is put back in finally.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static priralio.nosqlcache.TestSupport.*;

import java.io.File;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.log.LogType;
import priralio.nosqlcache.runtimestat.LoggingPolicyImpl;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.slf4j.Logger;

/**
 * J9: CLogger's rolling file at LOG_PATH, its level and type changed at run time, and the
 * AnchorStopWatch lines of slow steps.
 */
public class LoggingTest {
    /**
     * Created once for the class. The policy changes made in the tests apply to this existing
     * logger.
     */
    static final Logger gLogger = CLogger.getLogger(LoggingTest.class);

    static String logFile() throws Exception {
        return FileUtils.readFileToString(new File(Configuration.getInstance().getLogPath()), "UTF-8");
    }

    @Test
    public void levelAndTypeChangedAtRunTime() throws Exception {
        LoggingPolicyImpl policy = new LoggingPolicyImpl();
        // The starting level is kept for restoring in finally. The expected results assume it lets
        // INFO through but not DEBUG.
        String level = policy.getLogLevel();
        try {
            gLogger.info("info-above-" + RUN);
            gLogger.warn("warn-above-" + RUN);
            gLogger.debug("debug-above-" + RUN);
            // Four cases follow. Under ABOVE at the start level, info and warn pass. Under EXACT
            // at that level, only info passes. Under EXACT at WARN, only warn passes. Under ABOVE
            // at WARN, info is dropped and error passes.
            policy.setLogType(LogType.EXACT);
            gLogger.info("info-exact-" + RUN);
            gLogger.warn("warn-exact-" + RUN);
            policy.setLogLevel("WARN");
            gLogger.info("info-exact-warn-" + RUN);
            gLogger.warn("warn-exact-warn-" + RUN);
            policy.setLogType(LogType.ABOVE);
            gLogger.info("info-above-warn-" + RUN);
            gLogger.error("error-above-warn-" + RUN);
        } finally {
            policy.setLogType(LogType.ABOVE);
            policy.setLogLevel(level);
        }
        // The file is read once, after all logging, so the asserts rely on the earlier lines
        // having reached it by then.
        String log = logFile();
        assertTrue(log.contains("info-above-" + RUN));
        assertTrue(log.contains("warn-above-" + RUN));
        assertFalse(log.contains("debug-above-" + RUN));
        assertTrue(log.contains("info-exact-" + RUN));
        assertFalse("EXACT keeps only INFO", log.contains("warn-exact-" + RUN));
        assertFalse("EXACT keeps only WARN", log.contains("info-exact-warn-" + RUN));
        assertTrue("EXACT keeps the new level", log.contains("warn-exact-warn-" + RUN));
        assertFalse("WARN drops INFO", log.contains("info-above-warn-" + RUN));
        assertTrue("ABOVE keeps the levels over WARN", log.contains("error-above-warn-" + RUN));
    }

    @Test
    public void slowStepsLogTheirStopWatchLines() throws Exception {
        waitForRedis();
        LoggingPolicyImpl policy = new LoggingPolicyImpl();
        // The threshold is kept for restoring. Setting it to 1 below makes every timed step count
        // as slow.
        long threshold = policy.getResponseCheckTimeMicro();
        String grp = "j9-" + RUN;
        setRows(grp, "a");
        NosqlResultCache cache = new NosqlResultCache();
        // This read runs under the original threshold, before any check list is set.
        cache.getCachedResult(new CountingDao(), binds(grp), commonKeys(sqlId("WarmSvc"), grp), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        try {
            policy.setResponseCheckTimeMicro(1);
            // ListedSvc is on the pipe-separated check list and QuietSvc is not, so only
            // ListedSvc's key is logged. setResponseAllCheck(true) then makes the unlisted AnySvc
            // log as well.
            policy.setResponseCheckList("ListedSvc_getList|OtherSvc_getList");
            cache.getCachedResult(new CountingDao(), binds(grp), commonKeys(sqlId("ListedSvc"), grp), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
            cache.getCachedResult(new CountingDao(), binds(grp), commonKeys(sqlId("QuietSvc"), grp), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
            policy.setResponseAllCheck(true);
            cache.getCachedResult(new CountingDao(), binds(grp), commonKeys(sqlId("AnySvc"), grp), new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        } finally {
            policy.setResponseAllCheck(false);
            policy.setResponseCheckList("");
            policy.setResponseCheckTimeMicro(threshold);
        }
        String log = logFile();
        // The stopwatch line is tagged with the step name and this thread's id, so it can only
        // come from the reads above.
        assertTrue(log.contains("[RedisConnection.updateCacheValue() t01][Thread ID:" + Thread.currentThread().getId() + "] ["));
        // Lines of logged requests carry the Redis result key, D^ followed by the SQL ID, ^ and
        // the group.
        assertTrue(log.contains("D^" + sqlId("ListedSvc") + "^" + grp));
        assertFalse(log.contains("D^" + sqlId("QuietSvc") + "^" + grp));
        assertTrue(log.contains("D^" + sqlId("AnySvc") + "^" + grp));
    }
}
