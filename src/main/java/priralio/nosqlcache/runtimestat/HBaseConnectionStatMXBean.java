/*
 * Declares the JMX attributes of HBaseConnectionStatImpl. Every getter here has a matching setter,
 * so all seven attributes are writable from a JMX client.
 */
package priralio.nosqlcache.runtimestat;

public interface HBaseConnectionStatMXBean {

    public long getHbaseClientPauseMilli();
    public void setHbaseClientPauseMilli(long hbaseClientPauseMilli);
    
    public int getHbaseClientRetriesNumber();
    public void setHbaseClientRetriesNumber(int hbaseClientRetriesNumber);
    
    public int getHbasePoolMaxConnection();
    public void setHbasePoolMaxConnection(int hbasePoolMaxConnection);
    
    public int getHbaseRegionRetryIntervalAtHalfDownSec();
    public void setHbaseRegionRetryIntervalAtHalfDownSec(int hbaseRegionRetryIntervalAtHalfDownSec);
    
    public int getHbaseRegionRetryIntervalAtFullDownSec();
    public void setHbaseRegionRetryIntervalAtFullDownSec(int hbaseRegionRetryIntervalAtFullDownSec);
    
    /**
     * long attributes map to JMX long values and int attributes to int, so changing a type here
     * changes the attribute type clients see.
     */
    public long getHbaseIpcSocketTimeoutMilli();
    public void setHbaseIpcSocketTimeoutMilli(long hbaseIpcSocketTimeoutMilli);
    
    public long getHbaseRpcTimeoutMilli();
    public void setHbaseRpcTimeoutMilli(long hbaseRpcTimeoutMilli);
}
