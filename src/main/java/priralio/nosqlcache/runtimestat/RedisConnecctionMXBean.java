/*
 * Declares getters only, so all three attributes are read-only in JMX.
 */
package priralio.nosqlcache.runtimestat;

public interface RedisConnecctionMXBean {

    public int getWaitingPoolSize();
    public int getRunningPoolSize();
    public int getFailedPoolSize();
    
}
