/*
 * Publishes the Redis long-query and connection thread settings of the runtime configuration over
 * JMX. The check interval and the connection thread maximum are read-only. The executor retry
 * sleep, retry count and thread maximum can be set. Every method forwards to the configuration
 * object taken at construction, without validation.
 */
package priralio.nosqlcache.runtimestat;

import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;

public class RedisConnecctionStatImpl implements RedisConnecctionStatMXBean {

    static final String domainName = "uplus.nosqlcache.runtimestat";
    static final String className = "RedisConnecctionStat";
    
    /**
     * Yields "<domain>:type=RedisConnecctionStat". The doubled c is part of the registered name,
     * so renaming it changes what JMX clients must look up.
     */
    public static String getObjectName() {
        return domainName + ":" + "type=" + className;
    }

    RuntimeAdaptableConfiguration runtimeConfig = RuntimeAdaptableConfiguration.getInstance();

    
    @Override
    public int getLongQueryOmdCheckIntervalTimeSec() {
        return runtimeConfig.getLongQueryOmdCheckIntervalTimeSec();
    }

    
    @Override
    public int getRedisConnectionThreadCountMax() {
        return runtimeConfig.getRedisConnectionThreadCountMax();
    }

    
    @Override
    public int getLongQueryExecutorRetrySleepTimeSec() {
        return runtimeConfig.getLongQueryExecutorRetrySleepTimeSec();
    }

    
    @Override
    public void setLongQueryExecutorRetrySleepTimeSec(int longQueryExecutorRetrySleepTimeSec) {
        runtimeConfig.setLongQueryExecutorRetrySleepTimeSec(longQueryExecutorRetrySleepTimeSec);
    }

    
    @Override
    public int getLongQueryExecutorRetryCount() {
        return runtimeConfig.getLongQueryExecutorRetryCount();
    }

    
    @Override
    public void setLongQueryExecutorRetryCount(int longQueryExecutorRetryCount) {
        runtimeConfig.setLongQueryExecutorRetryCount(longQueryExecutorRetryCount);
    }

    
    @Override
    public int getLongQueryExecutorThreadMax() {
        return runtimeConfig.getLongQueryExecutorThreadMax();
    }

    
    @Override
    public void setLongQueryExecutorThreadMax(int longQueryExecutorThreadMax) {
        // The new maximum is only stored in the configuration; this bean does not touch any
        // running executor.
        runtimeConfig.setLongQueryExecutorThreadMax(longQueryExecutorThreadMax);
    }

}
