/*
 * Exposes seven HBase client and pool tuning values from the runtime configuration as read-write
 * JMX attributes. Each getter and setter forwards to the configuration object taken at
 * construction. Nothing is range-checked, converted or cached, so a value written here is exactly
 * what the next reader of that configuration gets.
 */
package priralio.nosqlcache.runtimestat;

import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;

public class HBaseConnectionStatImpl implements HBaseConnectionStatMXBean {

    static final String domainName = "uplus.nosqlcache.runtimestat";
    static final String className = "HBaseConnectionStat";
    
    /**
     * Returns "<domain>:type=HBaseConnectionStat", the name MBeanRegister registers this bean
     * under.
     */
    public static String getObjectName() {
        return domainName + ":" + "type=" + className;
    }

    /**
     * One reference per bean, taken when the bean is created.
     */
    RuntimeAdaptableConfiguration runtimeConfig = RuntimeAdaptableConfiguration.getInstance();
    
    
    @Override
    public long getHbaseClientPauseMilli() {
        return runtimeConfig.getHbaseClientPauseMilli();
    }

    
    @Override
    public void setHbaseClientPauseMilli(long hbaseClientPauseMilli) {
        // Zero or negative values pass through unchanged; any limit is left to the configuration
        // class.
        runtimeConfig.setHbaseClientPauseMilli(hbaseClientPauseMilli);
    }

    
    @Override
    public int getHbaseClientRetriesNumber() {
        return runtimeConfig.getHbaseClientRetriesNumber();
    }

    
    @Override
    public void setHbaseClientRetriesNumber(int hbaseClientRetriesNumber) {
        runtimeConfig.setHbaseClientRetriesNumber(hbaseClientRetriesNumber);
    }

    
    @Override
    public int getHbasePoolMaxConnection() {
        return runtimeConfig.getHbasePoolMaxConnection();
    }

    
    @Override
    public void setHbasePoolMaxConnection(int hbasePoolMaxConnection) {
        // The value is only handed to the configuration; this bean itself neither resizes nor
        // inspects any pool.
        runtimeConfig.setHbasePoolMaxConnection(hbasePoolMaxConnection);
    }

    
    @Override
    public int getHbaseRegionRetryIntervalAtHalfDownSec() {
        return runtimeConfig.getHbaseRegionRetryIntervalAtHalfDownSec();
    }

    
    @Override
    public void setHbaseRegionRetryIntervalAtHalfDownSec(int hbaseRegionRetryIntervalAtHalfDownSec) {
        // The Sec suffix on these interval names is kept as-is; this class does no unit
        // conversion.
        runtimeConfig.setHbaseRegionRetryIntervalAtHalfDownSec(hbaseRegionRetryIntervalAtHalfDownSec);
    }

    
    @Override
    public int getHbaseRegionRetryIntervalAtFullDownSec() {
        return runtimeConfig.getHbaseRegionRetryIntervalAtFullDownSec();
    }

    
    @Override
    public void setHbaseRegionRetryIntervalAtFullDownSec(int hbaseRegionRetryIntervalAtFullDownSec) {
        runtimeConfig.setHbaseRegionRetryIntervalAtFullDownSec(hbaseRegionRetryIntervalAtFullDownSec);
    }

    
    @Override
    public long getHbaseIpcSocketTimeoutMilli() {
        return runtimeConfig.getHbaseIpcSocketTimeoutMilli();
    }

    
    @Override
    public void setHbaseIpcSocketTimeoutMilli(long hbaseIpcSocketTimeoutMilli) {
        runtimeConfig.setHbaseIpcSocketTimeoutMilli(hbaseIpcSocketTimeoutMilli);
    }

    
    @Override
    public long getHbaseRpcTimeoutMilli() {
        return runtimeConfig.getHbaseRpcTimeoutMilli();
    }

    
    @Override
    public void setHbaseRpcTimeoutMilli(long hbaseRpcTimeoutMilli) {
        runtimeConfig.setHbaseRpcTimeoutMilli(hbaseRpcTimeoutMilli);
    }
    
}
