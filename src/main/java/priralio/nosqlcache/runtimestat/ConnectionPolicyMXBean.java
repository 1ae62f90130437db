/*
 * Defines the JMX view of ConnectionPolicyImpl: the is/set pairs become three read-write boolean
 * attributes, and the two list getters become read-only attributes.
 */
package priralio.nosqlcache.runtimestat;

import java.util.List;

import priralio.nosqlcache.runtimestat.ConnectionPolicyImpl.PoolValueVO;

public interface ConnectionPolicyMXBean {

    public boolean isTestMode();
    public void setTestMode(boolean testMode);
    
    public boolean isRedisBlocking();
    public void setRedisBlocking(boolean redisBlocking);

    public boolean isHbaseBlocking();
    public void setHbaseBlocking(boolean hbaseBlocking);

    public List<PoolValueVO> getRedisPoolList();
    public List<PoolValueVO> getHbasePoolList();

}
