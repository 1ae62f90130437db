/*
 * Defines the JMX view of RedisConnecctionStatImpl: the two getters without setters are read-only
 * attributes, and the three get/set pairs are writable ones.
 */
package priralio.nosqlcache.runtimestat;

public interface RedisConnecctionStatMXBean {

    public int getLongQueryOmdCheckIntervalTimeSec();
    
    public int getRedisConnectionThreadCountMax();
    
    public int getLongQueryExecutorRetrySleepTimeSec();
    public void setLongQueryExecutorRetrySleepTimeSec(int longQueryExecutorRetrySleepTimeSec);
    
    public int getLongQueryExecutorRetryCount();
    public void setLongQueryExecutorRetryCount(int longQueryExecutorRetryCount);
    
    public int getLongQueryExecutorThreadMax();
    public void setLongQueryExecutorThreadMax(int longQueryExecutorThreadMax);
}
