/*
 * Publishes statistics-logging flags and list settings from the runtime configuration over JMX,
 * all read-only. Six boolean getters cover HBase and Redis, and three string getters return the
 * configured lists. Each reads straight from the configuration object taken at construction, so
 * the bean shows current values but offers no way to change them.
 */
package priralio.nosqlcache.runtimestat;

import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;

public class StatisticsPolicyImpl implements StatisticsPolicyMXBean {

    static final String domainName = "uplus.nosqlcache.runtimestat";
    static final String className = "StatisticsPolicy";
    
    public static String getObjectName() {
        return domainName + ":" + "type=" + className;
    }

    RuntimeAdaptableConfiguration runtimeConfig = RuntimeAdaptableConfiguration.getInstance();

    
    @Override
    public boolean isLoggingHbaseBirthTurnOff() {
        return runtimeConfig.isLoggingHbaseBirthTurnOff();
    }

    
    @Override
    public boolean isLoggingHbaseRefreshTurnOff() {
        return runtimeConfig.isLoggingHbaseRefreshTurnOff();
    }

    
    @Override
    public boolean isLoggingHbaseDisabledTurnOff() {
        return runtimeConfig.isLoggingHbaseDisabledTurnOff();
    }

    
    @Override
    public boolean isLoggingRedisBirthTurnOff() {
        return runtimeConfig.isLoggingRedisBirthTurnOff();
    }

    
    @Override
    public boolean isLoggingRedisRefreshTurnOff() {
        return runtimeConfig.isLoggingRedisRefreshTurnOff();
    }

    
    @Override
    public boolean isLoggingRedisDisabledTurnOff() {
        return runtimeConfig.isLoggingRedisDisabledTurnOff();
    }

    
    /**
     * The list strings are returned exactly as the configuration holds them; this class does no
     * parsing or splitting.
     */
    @Override
    public String getStatBirthList() {
        return runtimeConfig.getStatBirthList();
    }

    
    @Override
    public String getStatRefreshList() {
        return runtimeConfig.getStatRefreshList();
    }

    
    @Override
    public String getStatDisableList() {
        return runtimeConfig.getStatDisableList();
    }

}
