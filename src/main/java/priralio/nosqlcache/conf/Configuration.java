/*
 * Loads one properties file once and turns its keys into typed settings for Redis, HBase, a
 * secondary database, logging and statistics, served through a single shared instance. getInstance
 * builds that instance lazily. The constructor resolves and loads the file, then each init method
 * reads its group of keys through get, which falls back to a default and trims the result. Server
 * lists come from numbered key families such as REDIS_SERVER_1..N, and numeric keys go through
 * NumberUtils. getConsistency, getConsistencyLevel, isLongRunningSqlId and getTableCode look keys
 * up on demand in the same loaded properties, and the only setter is for the long-query thread
 * maximum.
 */
package priralio.nosqlcache.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import priralio.nosqlcache.log.LogType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration implements Serializable {
    /**
     * Assigned only in getInstance after the constructor has returned, so it is still null while
     * the first instance is being built; initProperties checks for null before using it and falls
     * back to printStackTrace.
     */
    static Logger gLogger = null;

    // Singleton
    private static volatile Configuration sInstance = null;

    ///////////////////////////////////////
    // Properties
    ///////////////////////////////////////
    private Properties mProperties;

    ///////////////////////////////////////
    // common control
    ///////////////////////////////////////
    private Map<String, LogType> mLogTypeMap = new HashMap<String, LogType>();

    ///////////////////////////////////////
    // Hbase Data
    ///////////////////////////////////////
    // Hbase Info
    private List<InetSocketAddress> mHbaseThriftServerList = new ArrayList<InetSocketAddress>();
    /**
     * Quorum hosts from HBASE_ZK_SERVER_1..N; every entry gets the fixed port used in
     * initHbaseJavaConnection, since there is no per-host port key.
     */
    private List<InetSocketAddress> mHbaseZkServerList = new ArrayList<InetSocketAddress>();
    /**
     * Seconds, defaulting to 10 when read; these two fields have no initializer, so they stay 0
     * until initHbaseThrift assigns them.
     */
    private int mHbaseRegionRetryIntervalAtHalfDownSec;
    private int mHbaseRegionRetryIntervalAtFullDownSec;
    /**
     * Each initialized field below matches its property default and is reassigned by an init
     * method during construction, so changing only an initializer has no effect.
     */
    private long mHbaseRpcTimeoutMilli = 1500;

    // Hbase Java Connection Pool
    private long mHbaseClientPauseMilli = 750;
    private int  mHbaseClientRetriesNumber = 2;
    private int mHbasePoolMaxConnection = 50;

    // Hbase IPC
    private long mHbaseIpcSocketTimeoutMilli = 1000;
    private long mIpcPingIntervalMilli = 4000;
    /**
     * Raw flag text; getHbaseIpcClientTcpnodelay turns it into the strings "true" or "false" on
     * every call.
     */
    private String mHbaseIpcClientTcpnodelay = "y";

    // Hbase Watch dog
    private long mHbaseFullBlockingWatchDogTimeoutMilli = 1500;
    private long mHbaseFullBlockingWatchDogCheckIntervalMilli = 5000;

    // Hbase Cache table name
    private String mHbaseCacheTableName = StringUtils.EMPTY;

    ///////////////////////////////////////
    // Redis Data
    ///////////////////////////////////////
    // Master
    private InetSocketAddress mRedisMasterServer;
    private int mRedisMasterTimeoutSec = 1;
    /**
     * Microsecond part that getRedisMasterCalculatedTimeoutMilli adds, divided by 1000, to the
     * seconds part.
     */
    private long mRedisMasterTimeoutMicroSec = 0;
    private int mRedisRetryIntervalSec = 60;
    private int mLongQueryOmdCheckIntervalTimeSec = 120;
    private int mRedisConnectionThreadCountMax = 50;

    // REDIS Slave Info
    private List<InetSocketAddress> mRedisSlaveServerList = new ArrayList<InetSocketAddress>();
    private int mRedisSlaveRetryIntervalSec = 60;
    private int mRedisSlaveTimeoutSec = 1;
    private long mRedisSlaveMicroTimeout = 0;
    /**
     * Parsed with toInt although the field is long, so a configured value outside int range reads
     * as 0.
     */
    private long mRedisSlaveSyncMicroTime = 500000;
    private int mRedisSlaveSyncTotalSec = 3;

    // Slot Info
    private List<InetSocketAddress> mRedisServerList = new ArrayList<InetSocketAddress>();
    /**
     * With the defaults, 0 seconds plus 500000 microseconds gives 500 ms in
     * getRedisCalculatedTimeoutMilli.
     */
    private int mRedisTimeoutSec = 0;
    private long mRedisMicroTimeout = 500000;

    ///////////////////////////////////////
    // Secondary Repository
    ///////////////////////////////////////
    private String mDatabaseDriver;
    private String mDatabaseConnectionUrl;
    private String mDatabaseUser;
    private String mDatabasePassword;
    /**
     * SQL text with a single ? placeholder in its default form, overridable through
     * NOSQL_QUEUE_INSERT_STMT.
     */
    private String mNosqlQueueInsertStatement;

    ///////////////////////////////////////
    // Filter Info
    ///////////////////////////////////////
    // Log
    private boolean mTestMode;
    private String mLogPath;
    private String mLogPattern;
    private String mLogFileSize;
    private String mLogLevel;
    /**
     * Stays null when LOG_TYPE, lowercased, matches no key of mLogTypeMap.
     */
    private LogType mLogType;

    // Response Check Time
    private long mResponseCheckTimeMicro = 100000;
    private boolean isResponseAllCheck = false;
    /**
     * Raw RESPONSE_CHECK_LIST text, empty when the key is absent; this class never splits it.
     */
    private String mResponseCheckList;
    /**
     * True only when REDIS_BLOCKING is "y" in any case; any other value, including blank, gives
     * false.
     */
    private boolean mRedisBlocking = false;
    private boolean mHbaseBlocking = false;

    // Hbase Long Running
    private int mLongQueryExecutorRetrySleepTimeSec = 3;
    private int mLongQueryExecutorRetryCount = 3;

    // Statics turn off interface
    private boolean mLoggingHbaseBirthTurnOff = false;
    private boolean mLoggingHbaseRefreshTurnOff = false;
    private boolean mLoggingHbaseDisabledTurnOff = false;
    private boolean mLoggingRedisBirthTurnOff = false;
    private boolean mLoggingRedisRefreshTurnOff = false;
    private boolean mLoggingRedisDisabledTurnOff = false;

    /**
     * Comma-separated code lists kept as single raw strings from the STAT_TYPE_* keys; this class
     * never splits or validates them.
     */
    private String mStatBirthList;
    private String mStatRefreshList;
    private String mStatDisableList;

    public String getStatBirthList() {
        return mStatBirthList;
    }

    public String getStatRefreshList() {
        return mStatRefreshList;
    }

    public String getStatDisableList() {
        return mStatDisableList;
    }

    // Long Query Executor Thread Max Count
    private int mLongQueryExecutorThreadMax = 3;

    public int getLongQueryExecutorThreadMax() {
        return mLongQueryExecutorThreadMax;
    }

    /**
     * Overrides the value initCommon read from LONG_QUERY_EXECUTOR_THREAD_MAX; the change is seen
     * by every holder of the shared instance.
     */
    public void setLongQueryExecutorThreadMax(int longQueryExecutorThreadMax) {
        mLongQueryExecutorThreadMax = longQueryExecutorThreadMax;
    }



    public static Configuration getInstance() {
        // Double-checked locking: the unsynchronized test skips the lock once the volatile field
        // is set, and the second test inside the lock stops two threads that both saw null from
        // each building an instance.
        if (null == sInstance) {
            synchronized (Configuration.class) {
                if (null == sInstance) {
                    sInstance = new Configuration();
                }
            }
            // Runs only on calls that saw null at the first test, so the logger is set after
            // construction and may be assigned more than once when threads race.
            gLogger = LoggerFactory.getLogger(Configuration.class);
        }
        return sInstance;
    }

    //////////////////////////////////////
    // Constructor
    // init() 메소드의 순서에 따라서 달라질 수 있으니 주의하시길...
    ///////////////////////////////////////
    private Configuration() {
        // initCtrl must run before initCommon because initCommon looks LOG_TYPE up in mLogTypeMap.
        // initProperties must run before every init that calls get, since get reads mProperties
        // and would fail while it is null.
        initCtrl();
        initProperties();

        // The Redis and HBase groups read disjoint keys and fill separate fields, so their
        // relative order does not change the result.
        initRedisMaster();
        initRedisServer();
        initRedisSlave();

        initHbaseThrift();
        initHbaseJavaConnection();
        initStatitics();

        initCommon();
        // Reads the database keys last; like the others, it falls back to built-in defaults when
        // the file is missing.
        initSecondaryRepositoryForHbase();
    }

    //////////////////////////////////////
    // private methods
    ///////////////////////////////////////

    // get value
    private String get(String key, String defaultValue) {
        // getProperty returns the default only when the key is absent. A key present with a blank
        // value yields "", which NumberUtils then parses as 0 rather than the default; for
        // example, "REDIS_TIMEOUT_SEC=" gives 0. trimToEmpty also strips trailing spaces that
        // Properties keeps in values.
        return StringUtils.trimToEmpty(mProperties.getProperty(key, defaultValue));
    }

    private void initCtrl() {
        // Keys are lowercase because initCommon lowercases LOG_TYPE before the lookup, making
        // "EXACT", "Exact" and "exact" equivalent.
        mLogTypeMap.put("exact", LogType.EXACT);
        mLogTypeMap.put("above", LogType.ABOVE);
    }

    private void initRedisMaster() {
        // Redis Master Info
        String ipTemp = get("REDIS_MASTER_SERVER", StringUtils.EMPTY);
        // toInt returns 0 for text that is not a number, so a misspelled port becomes 0 rather
        // than 6379.
        int portTemp = NumberUtils.toInt(get("REDIS_MASTER_PORT", "6379"));

        // With no REDIS_MASTER_SERVER, mRedisMasterServer stays null; toString and callers of
        // getRedisMasterServer must allow for that.
        if (StringUtils.isNotBlank(ipTemp)) {
            // createUnresolved does no DNS lookup, so a bad host name is not detected here, only
            // when a client later connects.
            mRedisMasterServer = InetSocketAddress.createUnresolved(ipTemp, portTemp);
        }

        // Redis Set
        mRedisMasterTimeoutSec = NumberUtils.toInt(get("REDIS_MASTER_TIMEOUT_SEC", "1"));
        // Parsed with toInt although the field is long, so a value above the int range reads as 0.
        mRedisMasterTimeoutMicroSec = NumberUtils.toInt(get("REDIS_MASTER_TIMEOUT_MICRO_SEC", "0"));
        mLongQueryOmdCheckIntervalTimeSec = NumberUtils.toInt(get("LONG_QUERY_OMD_CHECK_INTERVAL_TIME_SEC", "120"));

        mRedisConnectionThreadCountMax = NumberUtils.toInt(get("REDIS_CONNECTION_THREAD_COUNT_MAX", "50"));
    }

    private void initRedisServer() {
        // Slot Info
        int redisServerNumTemp = NumberUtils.toInt(get("REDIS_SERVER_NUM", "2"));
        // Indices run from 1 to REDIS_SERVER_NUM inclusive; a count of 0 or less, or an unparsable
        // count, leaves the list empty.
        for(int i = 1 ; i <= redisServerNumTemp ; i++) {
            String serverTemp = get("REDIS_SERVER_" + String.valueOf(i), StringUtils.EMPTY);
            int portTemp = NumberUtils.toInt(get("REDIS_PORT_" + String.valueOf(i), "6379"));
            // Blank hosts are skipped without error, so gaps are allowed: with NUM=3 and only
            // REDIS_SERVER_1 and REDIS_SERVER_3 set, the list holds two entries in index order.
            if (StringUtils.isNotBlank(serverTemp)) {
                mRedisServerList.add(InetSocketAddress.createUnresolved(serverTemp, portTemp));
            }
        }
        mRedisTimeoutSec = NumberUtils.toInt(get("REDIS_TIMEOUT_SEC", "0"));
        // Parsed as long. With REDIS_TIMEOUT_SEC=1 and this value at 250000,
        // getRedisCalculatedTimeoutMilli returns 1000 + 250 = 1250 ms.
        mRedisMicroTimeout = NumberUtils.toLong(get("REDIS_TIMEOUT_MICRO_SEC", "500000"));

        // Redis Retry Interval
        mRedisRetryIntervalSec = NumberUtils.toInt(get("REDIS_RETRY_INTERVAL_SEC", "60"));
    }

    private void initRedisSlave() {
        // REDIS Slave Info
        int redisSlaveServerNumTemp = NumberUtils.toInt(get("REDIS_SLAVE_NUM", "2"));
        // Same numbered-key pattern as initRedisServer but under the REDIS_SLAVE_ and
        // REDIS_SLAVE_PORT_ prefixes; the default count is again 2.
        for(int i = 1 ; i <= redisSlaveServerNumTemp ; i++) {
            String serverTemp = get("REDIS_SLAVE_" + String.valueOf(i), StringUtils.EMPTY);
            int portTemp = NumberUtils.toInt(get("REDIS_SLAVE_PORT_" + String.valueOf(i), "6379"));
            if (StringUtils.isNotBlank(serverTemp)) {
                mRedisSlaveServerList.add(InetSocketAddress.createUnresolved(serverTemp, portTemp));
            }
        }

        mRedisSlaveTimeoutSec = NumberUtils.toInt(get("REDIS_SLAVE_TIMEOUT_SEC", "1"));
        // These slave fields are longs filled through toInt, so values beyond the int range become
        // 0.
        mRedisSlaveMicroTimeout = NumberUtils.toInt(get("REDIS_SLAVE_TIMEOUT_MICRO_SEC", "0"));
        mRedisSlaveRetryIntervalSec = NumberUtils.toInt(get("REDIS_SLAVE_RETRY_INTERVAL_SEC", "60"));
        mRedisSlaveSyncMicroTime = NumberUtils.toInt(get("REDIS_SLAVE_SYNC_MICRO_SEC", "500000"));
        mRedisSlaveSyncTotalSec = NumberUtils.toInt(get("REDIS_SLAVE_SYNC_TOTAL_SEC", "3"));
    }

    private void initHbaseThrift() {
        // Hbase Info
        int hbaseServerNum = NumberUtils.toInt(get("HBASE_SERVER_NUM", "2"));
        // HBASE_SERVER_1..N with HBASE_PORT_i; blank hosts are skipped and the default port for a
        // missing HBASE_PORT_i is 6379.
        for(int i = 1; i <= hbaseServerNum ; i ++) {
            String server = get("HBASE_SERVER_" + String.valueOf(i), StringUtils.EMPTY);
            int port = NumberUtils.toInt(get("HBASE_PORT_" + String.valueOf(i), "6379"));
            if (StringUtils.isNotBlank(server)) {
                mHbaseThriftServerList.add(InetSocketAddress.createUnresolved(server, port));
            }
        }
        mHbaseRpcTimeoutMilli = NumberUtils.toLong(get("HBASE_RPC_TIMEOUT_MILLI", "1500"));
        mHbaseRegionRetryIntervalAtHalfDownSec = NumberUtils.toInt(get("HBASE_REGION_RETRY_INTERVAL_AT_HALF_DOWN_SEC", "10"));
        mHbaseRegionRetryIntervalAtFullDownSec = NumberUtils.toInt(get("HBASE_REGION_RETRY_INTERVAL_AT_FULL_DOWN_SEC", "7200"));

        // Hbase IPC
        mHbaseIpcSocketTimeoutMilli = NumberUtils.toLong(get("HBASE_IPC_SOCKET_TIMEOUT_MILLI", "1000"));
        mIpcPingIntervalMilli = NumberUtils.toLong(get("IPC_PING_INTERVAL_MILLI", "4000"));
        // Default "Y" replaces the field's "y"; only an "n" in any case later yields "false".
        mHbaseIpcClientTcpnodelay = get("HBASE_IPC_CLIENT_TCPNODELAY", "Y");

        mHbaseFullBlockingWatchDogTimeoutMilli = NumberUtils.toLong(get("HBASE_FULL_BLOCKING_WATCH_DOG_TIMEOUT_MILLI", "1500"));
        mHbaseFullBlockingWatchDogCheckIntervalMilli = NumberUtils.toLong(get("HBASE_FULL_BLOCKING_WATCH_DOG_CHECK_INTERVAL_MILLI", "5000"));

        // Empty string when unset; nothing here requires a table name to be present.
        mHbaseCacheTableName = get("HBASE_CACHE_TABLE_NAME", StringUtils.EMPTY);

    }

    private void initHbaseJavaConnection() {
        // Hbase Info
        int hbaseServerNum = NumberUtils.toInt(get("HBASE_ZK_SERVER_NUM", "3"));
        for(int i = 1; i <= hbaseServerNum ; i ++) {
            String server = get("HBASE_ZK_SERVER_" + String.valueOf(i), StringUtils.EMPTY);
            if (StringUtils.isNotBlank(server)) {
                // Port 2171 is applied to every quorum host; to change it, edit this line, because
                // no key reads it.
                mHbaseZkServerList.add(InetSocketAddress.createUnresolved(server, 2171));
            }
        }

        mHbaseClientPauseMilli = NumberUtils.toLong(get("HBASE_CLIENT_PAUSE_MILLI", "750"));
        mHbaseClientRetriesNumber = NumberUtils.toInt(get("HBASE_CLIENT_RETRIES_NUMBER", "2"));

        // Read into the field returned by getHbasePoolMaxConnection and printed by toString.
        mHbasePoolMaxConnection = NumberUtils.toInt(get("HBASE_POOL_MAX_CONNECTION", "50"));
    }

    private void initStatitics() {
        // Statics
        mStatBirthList = get("STAT_TYPE_BIRTH", "MDT,MDS,ADT,ADS");
        // Defaults are used only when the key is absent; an empty value gives an empty list
        // string.
        mStatRefreshList = get("STAT_TYPE_REFRESH", "SHT,SHS,SDT,SDS,ADT,ADS");
        mStatDisableList = get("STAT_TYPE_DISABLE", "ADT,ADS,SDT,SDS");
    }

    private void initCommon() {
        // log
        mLogPath = get("LOG_PATH", StringUtils.EMPTY);
        mLogPattern = get("LOG_PATTERN", StringUtils.EMPTY);
        mLogFileSize = get("LOG_FILE_SIZE", StringUtils.EMPTY);
        // Lowercased after trimming, so "DEBUG" in the file or the default both become "debug".
        mLogLevel = get("LOG_LEVEL", "DEBUG").toLowerCase();

        String logType = get("LOG_TYPE", "ABOVE");
        logType = logType.toLowerCase();
        // An unknown LOG_TYPE leaves mLogType at its previous value, which is null on first
        // construction.
        if (mLogTypeMap.containsKey(logType)) {
            mLogType = mLogTypeMap.get(logType);
        }
        // The same "y"-only rule applies to every flag in this method: "Y" or "y" is true, while
        // "yes", "true" or blank are false.
        mTestMode = "y".equalsIgnoreCase(get("TEST_MODE", "N"));

        mHbaseBlocking = "y".equalsIgnoreCase(get("HBASE_BLOCKING","N"));
        mRedisBlocking = "y".equalsIgnoreCase(get("REDIS_BLOCKING","N"));

        // Hbase Long Running
        mLongQueryExecutorRetrySleepTimeSec = NumberUtils.toInt(get("LONG_QUERY_EXECUTOR_RETRY_SLEEP_TIME_SEC", "3"));
        mLongQueryExecutorRetryCount = NumberUtils.toInt(get("LONG_QUERY_EXECUTOR_RETRY_COUNT", "3"));

        // statics turn off interface
        mLoggingHbaseBirthTurnOff = "y".equalsIgnoreCase(get("STATS_LOGGING_HBASE_BIRTH_TURN_OFF","N"));
        mLoggingHbaseRefreshTurnOff = "y".equalsIgnoreCase(get("STATS_LOGGING_HBASE_REFRESH_TURN_OFF","N"));
        mLoggingHbaseDisabledTurnOff = "y".equalsIgnoreCase(get("STATS_LOGGING_HBASE_DISABLED_TURN_OFF","N"));

        mLoggingRedisBirthTurnOff = "y".equalsIgnoreCase(get("STATS_LOGGING_REDIS_BIRTH_TURN_OFF","N"));
        mLoggingRedisRefreshTurnOff = "y".equalsIgnoreCase(get("STATS_LOGGING_REDIS_REFRESH_TURN_OFF","N"));
        mLoggingRedisDisabledTurnOff = "y".equalsIgnoreCase(get("STATS_LOGGING_REDIS_DISABLED_TURN_OFF","N"));

        // Long Query Executor
        mLongQueryExecutorThreadMax = NumberUtils.toInt(get("LONG_QUERY_EXECUTOR_THREAD_MAX", "3"));

        // Redis check
        isResponseAllCheck = "y".equalsIgnoreCase(get("RESPONSE_ALL_CHECK", "N"));
        // Read as long with toLong; unparsable text gives 0.
        mResponseCheckTimeMicro = NumberUtils.toLong(get("RESPONSE_CHECK_TIME_MICRO", "100000"));
        mResponseCheckList = get("RESPONSE_CHECK_LIST", StringUtils.EMPTY);

    }

    private void initSecondaryRepositoryForHbase() {
        // Database
        mDatabaseDriver = get("DB_DRIVER", "oracle.jdbc.driver.OracleDriver");
        // Defaults apply only when the DB_* keys are absent, so a deployment relies on its file to
        // supply real connection settings.
        mDatabaseConnectionUrl = get("DB_CONNECTION_URL", "jdbc:oracle:thin:@127.0.0.1:1521:MYLGTB");
        mDatabaseUser = get("DB_USER", "dbuser");
        mDatabasePassword = get("DB_PASS", "CHANGE_ME");
        // The default statement text is split over two literals joined with +; keep the quoting
        // intact when editing it.
        mNosqlQueueInsertStatement = get("NOSQL_QUEUE_INSERT_STMT",
                "insert into NOSQL.TB_NOSQL_HDTV_HBASE_CVER_WFAIL values ( ?, 'N' , sysdate , 'VTS', sysdate , 'VTS', TO_CHAR(SYSDATE, 'DY', " +
                        "'NLS_DATE_LANGUAGE=ENGLISH'))");
    }

    //////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////

    public Consistency getConsistency(String key) {
        // Always returns a new object. For a blank or null key none of the setters run, so its
        // fields keep whatever the object itself starts with.
        Consistency vo = new Consistency();
        if (StringUtils.isNotBlank(key)) {
            // Reads key + "_INITIAL_INTERVAL", "_LAST_INTERVAL" and "_TRANSIT_MULTIPLE"; for key
            // "ABC" these are ABC_INITIAL_INTERVAL and so on, and each missing or non-numeric one
            // gives 0.
            vo.setInitialInterval(NumberUtils.toInt(get(key + "_INITIAL_INTERVAL", "0")));
            vo.setLastInterval(NumberUtils.toInt(get(key + "_LAST_INTERVAL", "0")));
            vo.setTransitMultiple(NumberUtils.toInt(get(key + "_TRANSIT_MULTIPLE", "0")));
        }
        return vo;
    }

    public String getConsistencyLevel(String key) {
        // The key is used as given, with no suffix, and "CHK_LEVEL_0" is returned when it is
        // absent.
        return get(key, "CHK_LEVEL_0");
    }

    public boolean isLongRunningSqlId(String key) {
        // The property name comes from SqlIdParser.getLongRunningIdentifier for this key.
        SqlIdParser parser = new SqlIdParser(key);
        // True only when that property equals "true" ignoring case; absence or any other text
        // gives false.
        return "true".equalsIgnoreCase(get(parser.getLongRunningIdentifier(), "false"));
    }

    protected TableCode getTableCode(String key) {
        TableCode vo = null;
        // Returns null, not an empty TableCode, when the key is blank or has no non-blank value in
        // the properties.
        if (StringUtils.isNotBlank(key)) {
            String code = get(key, StringUtils.EMPTY);
            if (StringUtils.isNotBlank(code)) {
                vo = new TableCode();
                vo.setTableName(key);
                vo.setCode(code);
                // A code beginning with uppercase "P" marks the table as personal; the test is
                // case-sensitive, so a lowercase "p" does not.
                vo.setPersonalTable(code.startsWith("P"));
            }
        }

        return vo;
    }

    //////////////////////////////////////
    // Configuration Init
    ///////////////////////////////////////
    private void initProperties() {
        // A fresh empty Properties, so when no file loads every get falls back to its default.
        mProperties = new Properties();
        // Load configuration file
        String path = StringUtils.defaultString(System.getProperty("nosqlcache.config.path"),
                System.getProperty("config.file.path"));
        // The path comes first from nosqlcache.config.path, then from config.file.path when the
        // first is null. The classpath resource nosql.conf is tried only when the result is still
        // blank.
        if (StringUtils.isBlank(path)) {
            URL url = getClass().getClassLoader().getResource("nosql.conf");
            if (null != url) {
                try {
                    // url.toURI().getPath() decodes escapes such as %20, so a resource inside a
                    // directory with spaces still maps to a usable file path; a resource inside a
                    // jar gives no usable path and the load below is skipped.
                    path = url.toURI().getPath();
                } catch (URISyntaxException e) {
                    // On the first construction gLogger is still null, so this warning is dropped.
                    if (null != gLogger) {
                        gLogger.warn(e.getLocalizedMessage(), e);
                    }
                }
            }
        }

        try {
            // Printed to standard output because no logger exists yet; prints "null" when no path
            // was found.
            System.out.println("Config File Path --------------------->" + path);
            // defaultString turns a null path into "", and new File("") does not exist, so loading
            // is skipped instead of throwing.
            File file = new File(StringUtils.defaultString(path));
            // A missing file is not reported; the properties stay empty and all settings take
            // their defaults.
            if (file.exists()) {
                // try-with-resources closes the stream even when load throws.
                try (InputStream is = FileUtils.openInputStream(file)) {
                    mProperties.load(is);
                }
            }
        } catch (IOException e) {
            // A read error leaves whatever load already put into mProperties; construction
            // continues with defaults for the rest.
            if (null != gLogger) {
                gLogger.warn(e.getLocalizedMessage(), e);
            } else {
                // no logger yet during the first construction
                e.printStackTrace();
            }
        }

    }

    //////////////////////////////////////
    // Getter & Setter
    ///////////////////////////////////////
    public boolean isLoggingHbaseBirthTurnOff() {
        return mLoggingHbaseBirthTurnOff;
    }

    public boolean isLoggingHbaseRefreshTurnOff() {
        return mLoggingHbaseRefreshTurnOff;
    }

    public boolean isLoggingHbaseDisabledTurnOff() {
        return mLoggingHbaseDisabledTurnOff;
    }

    public boolean isLoggingRedisBirthTurnOff() {
        return mLoggingRedisBirthTurnOff;
    }

    public boolean isLoggingRedisRefreshTurnOff() {
        return mLoggingRedisRefreshTurnOff;
    }

    public boolean isLoggingRedisDisabledTurnOff() {
        return mLoggingRedisDisabledTurnOff;
    }

    public int getLongQueryExecutorRetryCount() {
        return mLongQueryExecutorRetryCount;
    }

    public int getLongQueryExecutorRetrySleepTimeSec() {
        return mLongQueryExecutorRetrySleepTimeSec;
    }

    public boolean isRedisBlocking() {
        return mRedisBlocking;
    }

    public boolean isHbaseBlocking() {
        return mHbaseBlocking;
    }

    public LogType getLogType() {
        return mLogType;
    }

    public String getLogLevel() {
        return mLogLevel;
    }

    public String getLogPath() {
        return mLogPath;
    }

    public String getLogPattern() {
        return mLogPattern;
    }

    public String getLogFileSize() {
        return mLogFileSize;
    }

    public long getResponseCheckTimeMicro() {
        return mResponseCheckTimeMicro;
    }

    public boolean isResponseAllCheck() {
        return isResponseAllCheck;
    }

    public String getResponseCheckList() {
        return mResponseCheckList;
    }

    public int getLongQueryOmdCheckIntervalTimeSec() {
        return mLongQueryOmdCheckIntervalTimeSec;
    }

    public int getRedisConnectionThreadCountMax() {
        return mRedisConnectionThreadCountMax;
    }

    public List<InetSocketAddress> getRedisServerList() {
        // Returns the field itself, so a change made by one caller to the list is seen by every
        // other user of the shared instance.
        return mRedisServerList;
    }

    public int getRedisTimeoutSec() {
        return mRedisTimeoutSec;
    }

    public long getRedisMicroTimeout() {
        return mRedisMicroTimeout;
    }

    public long getRedisCalculatedTimeoutMilli() {
        // Seconds times 1000 plus microseconds divided by 1000, with integer division: 0 s and
        // 500000 microseconds gives 500 ms, while 999 microseconds adds 0.
        return ((getRedisTimeoutSec() * 1000) + (getRedisMicroTimeout() / 1000));
    }

    public int getRedisRetryIntervalSec() {
        return mRedisRetryIntervalSec;
    }

    public int getRedisSlaveSyncTotalSec() {
        return mRedisSlaveSyncTotalSec;
    }

    public long getRedisSlaveSyncMicroTime() {
        return mRedisSlaveSyncMicroTime;
    }

    public long getRedisSlaveMicroTimeout() {
        return mRedisSlaveMicroTimeout;
    }

    public int getRedisSlaveTimeoutSec() {
        return mRedisSlaveTimeoutSec;
    }

    public long getRedisSlaveCalculatedTimeoutMilli() {
        // Same formula with the slave values: the defaults of 1 s and 0 microseconds give 1000 ms.
        return ((getRedisSlaveTimeoutSec() * 1000) + (getRedisSlaveMicroTimeout() / 1000));
    }

    public int getRedisSlaveRetryIntervalSec() {
        return mRedisSlaveRetryIntervalSec;
    }

    public List<InetSocketAddress> getRedisSlaveServerList() {
        return mRedisSlaveServerList;
    }

    public long getRedisMasterTimeoutMicroSec() {
        return mRedisMasterTimeoutMicroSec;
    }

    public int getRedisMasterTimeoutSec() {
        return mRedisMasterTimeoutSec;
    }

    public long getRedisMasterCalculatedTimeoutMilli() {
        // Same formula with the master values: defaults of 1 s and 0 microseconds give 1000 ms.
        return ((getRedisMasterTimeoutSec() * 1000) + (getRedisMasterTimeoutMicroSec() / 1000));
    }

    public InetSocketAddress getRedisMasterServer() {
        return mRedisMasterServer;
    }

    public long getHbaseRpcTimeoutMilli() {
        return mHbaseRpcTimeoutMilli;
    }

    public long getHbaseFullBlockingWatchDogCheckIntervalMilli() {
        return mHbaseFullBlockingWatchDogCheckIntervalMilli;
    }

    public long getHbaseFullBlockingWatchDogTimeoutMilli() {
        return mHbaseFullBlockingWatchDogTimeoutMilli;
    }

    public int getHbaseRegionRetryIntervalAtHalfDownSec() {
        return mHbaseRegionRetryIntervalAtHalfDownSec;
    }

    public int getHbaseRegionRetryIntervalAtFullDownSec() {
        return mHbaseRegionRetryIntervalAtFullDownSec;
    }

    public List<InetSocketAddress> getHbaseServerList() {
        // Returns the list built from HBASE_SERVER_i keys, not the quorum list, which comes from
        // getHbaseQuorumServerList.
        return mHbaseThriftServerList;
    }

    public List<InetSocketAddress> getHbaseQuorumServerList() {
        return mHbaseZkServerList;
    }

    public long getHbaseClientPauseMilli() {
        return mHbaseClientPauseMilli;
    }

    public int getHbaseClientRetriesNumber() {
        return mHbaseClientRetriesNumber;
    }

    public long getHbaseIpcSocketTimeoutMilli() {
        return mHbaseIpcSocketTimeoutMilli;
    }

    public String getHbaseIpcClientTcpnodelay() {
        // Blank, "y", or any text other than "n" maps to "true"; the result is a string, not a
        // boolean.
        if ("n".equalsIgnoreCase(mHbaseIpcClientTcpnodelay)) {
            return "false";
        }
        return "true";
    }

    public long getIpcPingIntervalMilli() {
        return mIpcPingIntervalMilli;
    }

    public int getHbasePoolMaxConnection() {
        return mHbasePoolMaxConnection;
    }


    public boolean isTestMode() {
        return mTestMode;
    }

    public String getDatabaseDriver() {
        return mDatabaseDriver;
    }

    public String getDatabaseConnectionUrl() {
        return mDatabaseConnectionUrl;
    }

    public String getDatabaseUser() {
        return mDatabaseUser;
    }

    public String getDatabasePassword() {
        return mDatabasePassword;
    }

    public String getNosqlQueueString() {
        return mNosqlQueueInsertStatement;
    }

    public String getHbaseCacheTableName() {
        return mHbaseCacheTableName;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump of settings grouped by section for logging; the DB_* settings
        // and the statement are not included.
        StrBuilder sb = new StrBuilder();

        sb.appendln("### Hbase Info ###");
        // The "Deprecated" labels are only text in this dump; the getters behind them still return
        // live values.
        sb.append("HBASE_SERVER_").appendln(": Deprecated : ");
        for(InetSocketAddress address :getHbaseServerList()) {
            // getHostName on an address from createUnresolved returns the configured host text
            // without a lookup.
            sb.append("Server : ").append(address.getHostName()).append(":").appendln(address.getPort());
        }
        sb.appendNewLine().append("HBASE_CACHE_TABLE_NAME").append(" : ").appendln(getHbaseCacheTableName());
        sb.append("HBASE_FULL_BLOCKING_WATCH_DOG_TIMEOUT_MILLI").append(" : ").appendln(getHbaseFullBlockingWatchDogTimeoutMilli());
        sb.append("HBASE_FULL_BLOCKING_WATCH_DOG_CHECK_INTERVAL_MILLI").append(" : ").appendln(getHbaseFullBlockingWatchDogCheckIntervalMilli());
        sb.append("HBASE_REGION_RETRY_INTERVAL_AT_HALF_DOWN_SEC").append(" : ").appendln(getHbaseRegionRetryIntervalAtHalfDownSec());
        sb.append("HBASE_REGION_RETRY_INTERVAL_AT_FULL_DOWN_SEC").append(" : ").appendln(getHbaseRegionRetryIntervalAtFullDownSec());
        sb.append("HBASE_RPC_TIMEOUT_MILLI").append(" : ").appendln(getHbaseRpcTimeoutMilli());
        sb.appendNewLine().appendln("### HbaseQuorum Info ###");
        sb.appendln("HBASE_ZK_SERVER_");
        for(InetSocketAddress address :getHbaseQuorumServerList()) {
            sb.append("Server : ").append(address.getHostName()).append(":").appendln(address.getPort());
        }
        sb.appendNewLine().append("HBASE_CLIENT_PAUSE_MILLI").append(" : ").appendln(getHbaseClientPauseMilli());
        sb.append("HBASE_CLIENT_RETRIES_NUMBER").append(" : ").appendln(getHbaseClientRetriesNumber());
        sb.append("HBASE_IPC_SOCKET_TIMEOUT_MILLI").append(" : ").appendln(getHbaseIpcSocketTimeoutMilli());
        sb.append("IPC_PING_INTERVAL_MILLI").append(" : ").appendln(getIpcPingIntervalMilli());
        sb.append("HBASE_IPC_CLIENT_TCPNODELAY").append(" : ").appendln(getHbaseIpcClientTcpnodelay());
        sb.append("HBASE_POOL_MAX_CONNECTION").append(" : ").appendln(getHbasePoolMaxConnection());
        sb.appendNewLine().appendln("### Redis Master Info ###");
        sb.append("REDIS_MASTER_SERVER").appendln(": Deprecated : ");
        // Guard needed because mRedisMasterServer is null when REDIS_MASTER_SERVER is unset.
        if (null != getRedisMasterServer()) {
            sb.append("Server : ").append(getRedisMasterServer().getHostName()).append(":").appendln(getRedisMasterServer().getPort());
        }
        sb.appendNewLine().append("REDIS_MASTER_TIMEOUT_SEC").append(" : ").append("Deprecated : ").appendln(getRedisMasterTimeoutSec());
        sb.append("REDIS_MASTER_TIMEOUT_MICRO_SEC").append(" : ").append("Deprecated : ").appendln(getRedisMasterTimeoutMicroSec());
        sb.append("getRedisMasterCalculatedTimeoutMilli()").append(" : ").append("Deprecated : ").appendln(getRedisMasterCalculatedTimeoutMilli());
        sb.appendNewLine().appendln("### Redis Server Info ###");
        sb.appendln("REDIS_SERVER_");
        for(InetSocketAddress address : getRedisServerList()) {
            sb.append("Server : ").append(address.getHostName()).append(":").appendln(address.getPort());
        }
        sb.appendNewLine().append("REDIS_TIMEOUT_SEC").append(" : ").appendln(getRedisTimeoutSec());
        sb.append("REDIS_TIMEOUT_MICRO_SEC").append(" : ").appendln(getRedisMicroTimeout());
        sb.append("getRedisCalculatedTimeoutMilli()").append(" : ").appendln(getRedisCalculatedTimeoutMilli());
        sb.appendNewLine().appendln("### Redis Slave Info ###");
        sb.append("REDIS_SLAVE_").appendln(": Deprecated : ");
        for(InetSocketAddress address : getRedisSlaveServerList()) {
            // Each slave entry is prefixed with the same "Deprecated" label as its section.
            sb.append("Server : ").append("Deprecated : ").append(address.getHostName()).append(":").appendln(address.getPort());
        }
        sb.appendNewLine().append("REDIS_SLAVE_RETRY_INTERVAL_SEC").append(" : ").append("Deprecated : ").appendln(getRedisSlaveRetryIntervalSec());
        sb.append("REDIS_SLAVE_SYNC_MICRO_SEC").append(" : ").append("Deprecated : ").appendln(getRedisSlaveSyncMicroTime());
        sb.append("REDIS_SLAVE_SYNC_TOTAL_SEC").append(" : ").append("Deprecated : ").appendln(getRedisSlaveSyncTotalSec());
        sb.append("REDIS_SLAVE_TIMEOUT_SEC").append(" : ").append("Deprecated : ").appendln(getRedisSlaveTimeoutSec());
        sb.append("REDIS_SLAVE_TIMEOUT_MICRO_SEC").append(" : ").append("Deprecated : ").appendln(getRedisSlaveMicroTimeout());
        sb.append("getRedisSlaveCalculatedTimeoutMilli()").append(" : ").append("Deprecated : ").appendln(getRedisSlaveCalculatedTimeoutMilli());
        sb.appendNewLine().appendln("### Redis Common ###");
        sb.append("REDIS_CONNECTION_THREAD_COUNT_MAX").append(" : ").appendln(getRedisConnectionThreadCountMax());
        sb.append("REDIS_RETRY_INTERVAL_SEC").append(" : ").appendln(getRedisRetryIntervalSec());
        sb.append("LONG_QUERY_OMD_CHECK_INTERVAL_TIME_SEC").append(" : ").appendln(getLongQueryOmdCheckIntervalTimeSec());

        sb.append("LONG_QUERY_EXECUTOR_RETRY_SLEEP_TIME_SEC").append(" : ").appendln(getLongQueryExecutorRetrySleepTimeSec());
        sb.append("LONG_QUERY_EXECUTOR_RETRY_COUNT").append(" : ").appendln(getLongQueryExecutorRetryCount());
        sb.append("LONG_QUERY_EXECUTOR_THREAD_MAX").append(" : ").appendln(getLongQueryExecutorThreadMax());

        sb.append("STATS_LOGGING_REDIS_BIRTH_TURN_OFF").append(" : ").appendln(isLoggingRedisBirthTurnOff());
        sb.append("STATS_LOGGING_REDIS_REFRESH_TURN_OFF").append(" : ").appendln(isLoggingRedisRefreshTurnOff());
        sb.append("STATS_LOGGING_REDIS_DISABLED_TURN_OFF").append(" : ").appendln(isLoggingRedisDisabledTurnOff());


        sb.appendNewLine().appendln("### Common Info ###");
        sb.append("TEST_MODE").append(" : ").appendln(isTestMode());
        sb.append("LOG_PATH").append(" : ").appendln(getLogPath());
        sb.append("LOG_PATTERN").append(" : ").appendln(getLogPattern());
        sb.append("LOG_FILE_SIZE").append(" : ").appendln(getLogFileSize());
        sb.append("LOG_LEVEL").append(" : ").appendln(getLogLevel());
        // Appends "null" when LOG_TYPE matched no entry.
        sb.append("LOG_TYPE").append(" : ").appendln(getLogType());
        sb.append("RESPONSE_CHECK_TIME_MICRO").append(" : ").appendln(getResponseCheckTimeMicro());
        sb.append("RESPONSE_ALL_CHECK").append(" : ").appendln(isResponseAllCheck());
        sb.append("RESPONSE_CHECK_LIST").append(" : ").appendln(getResponseCheckList());
        sb.append("REDIS_BLOCKING").append(" : ").appendln(isRedisBlocking());
        sb.append("HBASE_BLOCKING").append(" : ").appendln(isHbaseBlocking());
        sb.append("STAT_TYPE_BIRTH").append(" : ").appendln(getStatBirthList());
        sb.append("STAT_TYPE_REFRESH").append(" : ").appendln(getStatRefreshList());
        sb.append("STAT_TYPE_DISABLE").append(" : ").appendln(getStatDisableList());

        // The returned text has a line ending after each entry because of appendln.
        return sb.toString();
    }

}
