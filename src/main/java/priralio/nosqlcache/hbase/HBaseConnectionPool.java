/*
 * Owns one shared HTablePool of HBase table connections, configured from the runtime settings, and
 * hands out connections through the counting wrapper it extends. The pool instance is built lazily
 * by getConnectionFactory, and the first instance also registers as a configuration-change
 * listener. When any of the five captured client settings changes, the listener clears the shared
 * instance, then drains and closes the old pool, so the next getConnectionFactory call builds a
 * fresh one. getCacheConnection and getConnection wrap a pooled table in either a default
 * HBaseConnection or a class set through setConnectionImplementationClass.
 */
package priralio.nosqlcache.hbase;

import java.io.IOException;
import java.net.InetSocketAddress;

import priralio.nosqlcache.CacheConnection;
import priralio.nosqlcache.CountingPoolWrapper;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.ConfigurationChangeListener;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTablePool;
import org.slf4j.Logger;

public class HBaseConnectionPool extends CountingPoolWrapper implements ConfigurationChangeListener{
    /**
     * Null means the default HBaseConnection. A class set here is built with newInstance, so it
     * needs an accessible no-argument constructor, and construction failures become
     * ECODE_HBASE_NO_CONNECTION.
     */
    static Class<HBaseConnection> CONNECTION_IMPL = null;

    static final Logger gLogger = CLogger.getLogger(HBaseConnectionPool.class);
    /**
     * Read once at class load, so later configuration changes do not rename the cache table.
     */
    static final String CACHE_TABLE_NAME = Configuration.getInstance().getHbaseCacheTableName();

    /**
     * Volatile because updateConfigurations reads and clears it without holding the class lock
     * that getConnectionFactory uses.
     */
    static volatile HBaseConnectionPool singletone = null;
    static boolean isPoolMaking = false;

    private HBaseAdmin mHBaseAdmin;

    /**
     * Built on first use, by one caller at a time. While isPoolMaking is set, callers wait in 1 s
     * steps before building.
     */
    public static synchronized HBaseConnectionPool getConnectionFactory() {
        if (singletone == null) {
            while(isPoolMaking) {
                try {
                    Thread.sleep(1000l);
                } catch (InterruptedException e) {
                    gLogger.debug(e.getMessage());
                }
            }
            isPoolMaking = true;
            // After updateConfigurations has cleared the field, the next call builds a pool here
            // from the current settings.
            singletone = new HBaseConnectionPool();
            isPoolMaking = false;
        }
        return singletone;
    }

    /**
     * Settings as read when this pool was created. updateConfigurations() compares the live values
     * against those of the current pool.
     */
    private long mHbaseClientPauseMilli = RuntimeAdaptableConfiguration.getInstance().getHbaseClientPauseMilli();
    private int mHbaseClientRetriesNumber = RuntimeAdaptableConfiguration.getInstance().getHbaseClientRetriesNumber();
    private int mHbasePoolMaxConnection = RuntimeAdaptableConfiguration.getInstance().getHbasePoolMaxConnection();
    private long mHbaseRpcTimeoutMilli = RuntimeAdaptableConfiguration.getInstance().getHbaseRpcTimeoutMilli();
    private long mHbaseIpcSocketTimeoutMilli = RuntimeAdaptableConfiguration.getInstance().getHbaseIpcSocketTimeoutMilli();

    /**
     * Static and never reset, so across rebuilds only the first pool is ever added as a listener.
     */
    private static boolean isListenerRegistered = false;

    @Override
    public void updateConfigurations() {
        RuntimeAdaptableConfiguration configuration =
                RuntimeAdaptableConfiguration.getInstance();
        // The live pool's settings are compared: this listener is the first pool, whose own
        // settings are stale after a rebuild. With no live pool there is nothing to drop.
        HBaseConnectionPool oldPool = singletone;
        // For example, if the retries number changes from 3 to 5, the live pool's captured 3
        // differs. The field is cleared first, so new callers build a fresh pool rather than
        // receive one being drained, and only then is the old pool closed.
        if(oldPool != null && (oldPool.mHbaseClientPauseMilli != configuration.getHbaseClientPauseMilli()
                || oldPool.mHbaseClientRetriesNumber != configuration.getHbaseClientRetriesNumber()
                || oldPool.mHbasePoolMaxConnection != configuration.getHbasePoolMaxConnection()
                || oldPool.mHbaseRpcTimeoutMilli != configuration.getHbaseRpcTimeoutMilli()
                || oldPool.mHbaseIpcSocketTimeoutMilli != configuration.getHbaseIpcSocketTimeoutMilli())){
            singletone = null;
            // closeAllConnections waits for active connections to finish, so this listener call
            // blocks until the old pool has no users.
            oldPool.closeAllConnections();
        }
    }

    public static void setConnectionImplementationClass(Class claz) {
        CONNECTION_IMPL = claz;
    }

    org.apache.hadoop.conf.Configuration config = null;
    HTablePool pool = null;

    private HBaseConnectionPool() {
        // The counting limit and the HTablePool size below both use the same maximum connection
        // setting.
        super(RuntimeAdaptableConfiguration.getInstance().getHbasePoolMaxConnection());
        if(!isListenerRegistered) {
            RuntimeAdaptableConfiguration.getInstance().addConfigurationChangeListener(this);
            isListenerRegistered = true;
        }
        config = HBaseConfiguration.create();
        StringBuffer serverList = new StringBuffer();
        Configuration nosqlConfig = Configuration.getInstance();
        for (InetSocketAddress address : nosqlConfig.getHbaseQuorumServerList()) {
            // Only host names are kept and ports are dropped. With hosts a and b the buffer holds
            // ",a,b" and substring(1) gives "a,b"; an empty server list makes substring(1) throw.
            serverList.append(",").append(address.getHostName());
        }
        config.set("hbase.zookeeper.quorum", serverList.substring(1));
        config.set("hbase.client.pause", RuntimeAdaptableConfiguration.getInstance().getHbaseClientPauseMilli() + "");
        config.set("hbase.client.retries.number", RuntimeAdaptableConfiguration.getInstance().getHbaseClientRetriesNumber() + "");
        config.set("hbase.rpc.timeout", RuntimeAdaptableConfiguration.getInstance().getHbaseRpcTimeoutMilli() + "");
        config.set("ipc.socket.timeout", String.valueOf(RuntimeAdaptableConfiguration.getInstance().getHbaseIpcSocketTimeoutMilli()));
        // Ping interval and TCP no-delay come from the static configuration and are not among the
        // settings compared in updateConfigurations, so changing them does not rebuild the pool.
        config.set("ipc.ping.interval", String.valueOf(nosqlConfig.getIpcPingIntervalMilli()));
        config.set("hbase.ipc.client.tcpnodelay", nosqlConfig.getHbaseIpcClientTcpnodelay());
        try {
            mHBaseAdmin = new HBaseAdmin(config);
        } catch (IOException e) {
            // tableExists() retries creating the admin later
        }

        pool = new HTablePool(config, RuntimeAdaptableConfiguration.getInstance().getHbasePoolMaxConnection());
    }

    /**
     * Waits in 100 ms steps until no thread holds a connection, then closes the table pool and the
     * admin. This blocks for as long as the active count stays above zero.
     */
    private void closeAllConnections() {
        try {
            while(getActiveConnectionThreadCount() != 0){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    gLogger.debug("Sleep Failed.", e);
                }
            }
            // The pool is closed before the admin. An IOException from either is logged and not
            // rethrown, and one from pool.close() leaves the admin open.
            pool.close();
            if (mHBaseAdmin != null) {
                mHBaseAdmin.close();
            }
        } catch (IOException e) {
            gLogger.error("To clse HTablePool failed. It might lead memory leaks.: Message:", e);
        }
    }

    public org.apache.hadoop.conf.Configuration getHBaseConfiguration() {
        return config;
    }

    /**
     * Builds a new HTable outside the pool on each call, so it is not counted. On IOException it
     * logs and tries once more, letting a second failure propagate.
     */
    @Deprecated
    public HTable getTable(String tableName) throws IOException {
        HTable table = null;
        try {
            table = new HTable(config, tableName);
        } catch (IOException e) {
            gLogger.error("Don't use getTable API.", e);
            table = new HTable(config, tableName);
        }
        return table;
    }

    protected CacheConnection getConnection(String tableName) throws NosqlCacheException {
        HBaseConnection connection = null;
        if (CONNECTION_IMPL != null) {
            try {
                connection = CONNECTION_IMPL.newInstance();
                connection.setHTableInterface(pool.getTable(tableName));
            } catch (InstantiationException e) {
                gLogger.error("Error occurs in initanciation of class [" + CONNECTION_IMPL.getName() + "]", e);
                throw new NosqlCacheException(e, NosqlCacheException.ECODE_HBASE_NO_CONNECTION, new String[]{CONNECTION_IMPL.getName()});
            } catch (IllegalAccessException e) {
                gLogger.error("Error occurs in initanciation of class [" + CONNECTION_IMPL.getName() + "]", e);
                throw new NosqlCacheException(e, NosqlCacheException.ECODE_HBASE_NO_CONNECTION, new String[]{CONNECTION_IMPL.getName()});
            }
        } else {
            // Only the default branch consults the watchdog; a custom implementation class skips
            // this check.
            HbaseWatchDog.getInstance().checkTerminated();
            connection = new HBaseConnection(pool.getTable(tableName));
        }
        // Both kinds of connection are linked to this pool instance, not to whatever instance is
        // current later.
        connection.setConnectionPool(this);
        return connection;
    }

    @Override
    protected boolean isRedisConnection() {
        return false;
    }

    @Override
    protected CacheConnection getCacheConnection() throws NosqlCacheException {
        return getConnection(CACHE_TABLE_NAME);
    }

    /**
     * An admin created here is kept in mHBaseAdmin, reused by later calls and closed by
     * closeAllConnections.
     */
    public boolean tableExists(){
        boolean result = false;
        try {
            if(mHBaseAdmin == null){
                mHBaseAdmin = new HBaseAdmin(config);
            }
            result = mHBaseAdmin.tableExists(HBaseConnectionPool.CACHE_TABLE_NAME);
        } catch (IOException e) {
            // unreachable cluster is reported as a missing table
        }
        return result;
    }
}
