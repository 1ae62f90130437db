/*
 * Drives the cache's runtime switches through the platform MBeanServer, as a JMX client would, and
 * checks their effect on real reads against Redis and PostgreSQL. One cache, DAO and key set serve
 * the whole test. The DAO's call count and the cache type of the last call therefore show which
 * layer answered after each switch. Every switch set here is reset in a finally block, because the
 * beans change state shared by the whole JVM.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static priralio.nosqlcache.TestSupport.*;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;

import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.redis.RedisPoolManager;
import priralio.nosqlcache.util.ResponseManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J8: the switches and counters a JMX client sees on the platform MBeanServer.
 */
public class RuntimeManagementTest {
    static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

    static ObjectName bean(String type) throws Exception {
        // Every bean of the library is addressed under this domain, with the type property naming
        // it.
        return new ObjectName("uplus.nosqlcache.runtimestat:type=" + type);
    }

    @BeforeClass
    public static void redis() throws Exception {
        waitForRedis();
    }

    @Test
    public void switchesAndCountersOverJmx() throws Exception {
        // Expects exactly six beans registered under the domain, whatever their types.
        assertEquals(6, SERVER.queryNames(new ObjectName("uplus.nosqlcache.runtimestat:*"), null).size());

        String grp = "j8-" + RUN;
        setRows(grp, "a");
        CountingDao dao = new CountingDao();
        NosqlResultCache cache = new NosqlResultCache();
        RowKeyList keys = commonKeys(sqlId("JmxSvc"), grp);
        // Nothing is cached yet, so this read runs the DAO once and fills Redis.
        cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));

        SERVER.setAttribute(bean("ConnectionPolicy"), new Attribute("RedisBlocking", true));
        try {
            // With RedisBlocking on, no pool runs and the next read is answered by the user
            // database, which is the DAO's second call.
            assertEquals(0, SERVER.getAttribute(bean("RedisConnecction"), "RunningPoolSize"));
            cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
            assertEquals(NosqlCacheType.USERDB, cache.getLastExecutionCacheType());
        } finally {
            SERVER.setAttribute(bean("ConnectionPolicy"), new Attribute("RedisBlocking", false));
        }
        // After unblocking, the entry comes from Redis without a DAO call, so calls stays at 2.
        cache.getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp));
        assertEquals(NosqlCacheType.REDIS, cache.getLastExecutionCacheType());
        assertEquals(2, dao.calls.get());
        // Counts every stack frame, in any live thread, whose class is a nested class of
        // RedisPoolManager starting with Move, and waits until there are three.
        waitUntil("the stopped pool mover threads ended and three new ones run", 5000, new Callable<Boolean>() {
            public Boolean call() {
                int movers = 0;
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().startsWith(RedisPoolManager.class.getName() + "$Move")) {
                            movers++;
                        }
                    }
                }
                return movers == 3;
            }
        });

        // In TestMode the cached read runs the DAO again, so the changed row b is returned and
        // calls reaches 3.
        SERVER.setAttribute(bean("ConnectionPolicy"), new Attribute("TestMode", true));
        try {
            setRows(grp, "b");
            assertEquals(Arrays.asList("b"), vals(cache.<priralio.nosqlcache.example.CacheExample.Row>getCachedResult(dao, binds(grp), keys, new VersionUpdateCheckKey("PT_VO_CATEGORY", grp))));
            assertEquals(3, dao.calls.get());
        } finally {
            SERVER.setAttribute(bean("ConnectionPolicy"), new Attribute("TestMode", false));
        }

        // RedisPoolList gives one CompositeData per pool with its class name and total usage
        // count. After the reads above, the first pool has been used.
        CompositeData[] pools = (CompositeData[]) SERVER.getAttribute(bean("ConnectionPolicy"), "RedisPoolList");
        assertTrue(pools.length > 0);
        assertTrue(((String) pools[0].get("className")).endsWith("RedisConnectionPool"));
        assertTrue((Long) pools[0].get("totalUsageCount") > 0);
        assertEquals(1, SERVER.getAttribute(bean("RedisConnecction"), "RunningPoolSize"));
        assertEquals(0, SERVER.getAttribute(bean("RedisConnecction"), "FailedPoolSize"));

        try {
            // LogLevel takes only levels the logging library knows. The bean's
            // IllegalArgumentException arrives wrapped in RuntimeMBeanException.
            SERVER.setAttribute(bean("LoggingPolicy"), new Attribute("LogLevel", "trace"));
            fail("trace is not a level of the library");
        } catch (RuntimeMBeanException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }

        // The threshold is saved and restored afterwards. A response time equal to the threshold
        // is not over it, but one microsecond more is.
        long before = RuntimeAdaptableConfiguration.getInstance().getResponseCheckTimeMicro();
        SERVER.setAttribute(bean("LoggingPolicy"), new Attribute("ResponseCheckTimeMicro", 123456789L));
        try {
            assertEquals(123456789L, RuntimeAdaptableConfiguration.getInstance().getResponseCheckTimeMicro());
            assertTrue("the listener took the new threshold", !ResponseManager.getInstance().isCheckTimeOver(123456789L));
            assertTrue(ResponseManager.getInstance().isCheckTimeOver(123456790L));
        } finally {
            SERVER.setAttribute(bean("LoggingPolicy"), new Attribute("ResponseCheckTimeMicro", before));
        }
    }
}
