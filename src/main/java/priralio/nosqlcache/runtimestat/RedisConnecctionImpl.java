/*
 * Exposes three read-only pool counts as JMX attributes. This bean holds no configuration field.
 * Each getter calls RedisPoolManager.getPoolManager() again on every read, so the values reflect
 * the manager at that moment.
 */
package priralio.nosqlcache.runtimestat;

import priralio.nosqlcache.redis.RedisPoolManager;

public class RedisConnecctionImpl implements RedisConnecctionMXBean {

    static final String domainName = "uplus.nosqlcache.runtimestat";
    static final String className = "RedisConnecction";
    
    public static String getObjectName() {
        return domainName + ":" + "type=" + className;
    }

    
    @Override
    public int getWaitingPoolSize() {
        return RedisPoolManager.getPoolManager().getWaitingPoolSize();
    }

    
    @Override
    public int getRunningPoolSize() {
        return RedisPoolManager.getPoolManager().getRunningPoolSize();
    }

    
    @Override
    public int getFailedPoolSize() {
        return RedisPoolManager.getPoolManager().getFailedPoolSize();
    }
}
