/*
 * Defines the JMX view of StatisticsPolicyImpl. No setters are declared, so all nine attributes
 * are read-only to JMX clients.
 */
package priralio.nosqlcache.runtimestat;

public interface StatisticsPolicyMXBean {

    public boolean isLoggingHbaseBirthTurnOff();
    
    public boolean isLoggingHbaseRefreshTurnOff();
    
    public boolean isLoggingHbaseDisabledTurnOff();
    
    public boolean isLoggingRedisBirthTurnOff();
    
    public boolean isLoggingRedisRefreshTurnOff();
    
    public boolean isLoggingRedisDisabledTurnOff();
    
    public String getStatBirthList();
    
    public String getStatRefreshList();
    
    public String getStatDisableList();
    
}
