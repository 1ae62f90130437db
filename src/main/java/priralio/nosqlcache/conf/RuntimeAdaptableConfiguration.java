package priralio.nosqlcache.conf;

import java.util.Vector;

import priralio.nosqlcache.log.LogType;
import priralio.nosqlcache.util.FinalWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 서비스 수행 중 컨피그레이션 값을 관리 하고 변경 가능하도록 하는 클래스. 싱글톤 패턴으로 하나의 컨피그레이션을 사용함. <br>
 * 각 변경 항목별 변경 전과 변경 후의 값이 다를 경우에만 변경 처리하고 로그를 작성(INFO)한다.
 */
public class RuntimeAdaptableConfiguration {
	/**
	 * Stays null until the first getInstance call has finished building the instance. Every setter
	 * checks it, so the initial load run by the constructor is never logged.
	 */
	static Logger logger = null;

	static FinalWrapper<RuntimeAdaptableConfiguration> singletone;

	/**
	 * 싱글톤 객체를 생성해서 반환하는 메소드
	 * @return RuntimeAdaptableConfiguration 런타임 중 변경 가능한 싱글톤 컨피그 객체
	 */
	public static RuntimeAdaptableConfiguration getInstance() {
		// Read the shared holder once into a local so the null check and the returned value use
		// the same reference. The lock is taken only while no instance exists yet.
		FinalWrapper<RuntimeAdaptableConfiguration> holder = singletone;
		if (holder == null) {
			synchronized (RuntimeAdaptableConfiguration.class) {
				// Checked again under the lock because another thread may have created the
				// instance after the unlocked check. This keeps it to a single instance.
				if (singletone == null) {
					singletone = new FinalWrapper<RuntimeAdaptableConfiguration>(new RuntimeAdaptableConfiguration());
				}
				holder = singletone;
			}
			// Without Synchronized block. Just assign logger.
			logger = LoggerFactory.getLogger(RuntimeAdaptableConfiguration.class);
		}
		// Any thread that saw a null holder reassigns the logger above. Later calls skip that
		// block entirely.
		return holder.value;
	}

	/**
	 * 생성자 
	 */
	private RuntimeAdaptableConfiguration() {
		// Field initializers, including the listener list and the defaults below, have already run
		// at this point. Each setter therefore compares the loaded value with those defaults and
		// changes only the values that differ.
		loadFromConfiguration();
	}

	/**
	 * Listeners are called once per changed field, in registration order. A reload that changes
	 * three values calls each listener three times.
	 */
	Vector<ConfigurationChangeListener> listeners = new Vector<ConfigurationChangeListener>();
	private boolean mTestMode;

	/**
	 * Listener를 초기화 하는 메소드. 
	 */
	protected void clearConfigurationChangeListener() {
		listeners.clear();
	}

	/**
	 * 컨피그레이션 변경 리스너를 추가함.
	 * @param listener 리스너 클래스 추가
	 */
	public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
		// Duplicates are not filtered, so a listener added twice is notified twice per change.
		listeners.add(listener);
	}

	/**
	 * 컨피그레이션이 최신으로 업데이트 되었다는 통보(notification)하는 메소드
	 */
	private void notifyChanges() {
		// The new value is stored before this runs, so listeners reading through the getters see
		// it. A listener must not add or remove listeners inside updateConfigurations, or the
		// Vector iterator throws ConcurrentModificationException.
		for (ConfigurationChangeListener listener : listeners) {
			listener.updateConfigurations();
		}
	}

	/**
	 * Configuration 객체의 값으로 변경 가능한 컨피그레이션 파라메터들을 업데이트 함
	 */
	private void loadFromConfiguration() {
		// 설정을 새로 업데이트 하기 때문에 기존 Listener들을 초기화 시킨다.
		clearConfigurationChangeListener();

		// This runs from the constructor with an empty listener list, so the notifications fired
		// by the setters below reach no listener.
		Configuration config = Configuration.getInstance();

		setTestMode(config.isTestMode());
		setRedisBlocking(config.isRedisBlocking());
		setHbaseBlocking(config.isHbaseBlocking());

		// Assigned directly rather than through setters, so there is no null check, no change log
		// and no notification. With no setters, these keep the loaded value for the life of the
		// instance.
		mLogPath = config.getLogPath();
		mLogPattern = config.getLogPattern();
		mLogFileSize = config.getLogFileSize();
		// A null level from the configuration is ignored, which leaves mLogLevel null.
		setLogLevel(config.getLogLevel());
		setLogType(config.getLogType());

		setLongQueryExecutorRetrySleepTimeSec(config.getLongQueryExecutorRetrySleepTimeSec());
		setLongQueryExecutorRetryCount(config.getLongQueryExecutorRetryCount());
		setLongQueryExecutorThreadMax(config.getLongQueryExecutorThreadMax());

		setHbaseClientPauseMilli(config.getHbaseClientPauseMilli());
		setHbaseClientRetriesNumber(config.getHbaseClientRetriesNumber());
		setHbasePoolMaxConnection(config.getHbasePoolMaxConnection());
		setHbaseRpcTimeoutMilli(config.getHbaseRpcTimeoutMilli());
		setHbaseRegionRetryIntervalAtHalfDownSec(config.getHbaseRegionRetryIntervalAtHalfDownSec());
		setHbaseRegionRetryIntervalAtFullDownSec(config.getHbaseRegionRetryIntervalAtFullDownSec());
		setHbaseIpcSocketTimeoutMilli(config.getHbaseIpcSocketTimeoutMilli());
		// Like the log fields, everything from here down to mRedisConnectionThreadCountMax has no
		// setter and is fixed once loaded.
		mLoggingHbaseBirthTurnOff = config.isLoggingHbaseBirthTurnOff();
		mLoggingHbaseRefreshTurnOff = config.isLoggingHbaseRefreshTurnOff();
		mLoggingHbaseDisabledTurnOff = config.isLoggingHbaseDisabledTurnOff();

		mLoggingRedisBirthTurnOff = config.isLoggingRedisBirthTurnOff();
		mLoggingRedisRefreshTurnOff = config.isLoggingRedisRefreshTurnOff();
		mLoggingRedisDisabledTurnOff = config.isLoggingRedisDisabledTurnOff();

		mStatBirthList = config.getStatBirthList();
		mStatRefreshList = config.getStatRefreshList();
		mStatDisableList = config.getStatDisableList();

		mLongQueryOmdCheckIntervalTimeSec = config.getLongQueryOmdCheckIntervalTimeSec();
		mRedisConnectionThreadCountMax = config.getRedisConnectionThreadCountMax();

		// A zero or negative value is ignored, which keeps the default of 1000000 microseconds,
		// one second.
		setResponseCheckTimeMicro(config.getResponseCheckTimeMicro());
		setResponseAllCheck(config.isResponseAllCheck());
		setResponseCheckList(config.getResponseCheckList());
	}

	private boolean mRedisBlocking = false; //blocking 여부 
	private boolean mHbaseBlocking = false;

	// Log attributes
	private String mLogPath;
	private String mLogPattern;
	private String mLogFileSize;
	private String mLogLevel;
	private LogType mLogType;

	// Long Query Executor attributes
	private int mLongQueryExecutorRetrySleepTimeSec = 3;
	private int mLongQueryExecutorRetryCount = 3;
	private int mLongQueryExecutorThreadMax = 3;

	// Hbase variables 
	private long mHbaseClientPauseMilli = 750;
	private int mHbaseClientRetriesNumber = 2;
	private int mHbasePoolMaxConnection = 50;
	private long mHbaseRpcTimeoutMilli = 1500;
	private int mHbaseRegionRetryIntervalAtHalfDownSec = 10;
	/**
	 * 7200 seconds is two hours.
	 */
	private int mHbaseRegionRetryIntervalAtFullDownSec = 7200;
	private long mHbaseIpcSocketTimeoutMilli = 1000;
	private boolean mLoggingHbaseBirthTurnOff = false;
	private boolean mLoggingHbaseRefreshTurnOff = false;
	private boolean mLoggingHbaseDisabledTurnOff = false;
	private boolean mLoggingRedisBirthTurnOff = false;
	private boolean mLoggingRedisRefreshTurnOff = false;
	private boolean mLoggingRedisDisabledTurnOff = false;
	private String mStatBirthList;
	private String mStatRefreshList;
	private String mStatDisableList;
	private int mLongQueryOmdCheckIntervalTimeSec;
	private int mRedisConnectionThreadCountMax;

	// ResponseCheck(Redis) Attribute
	private long mResponseCheckTimeMicro = 1000000;
	private boolean mResponseAllCheck = false;
	private String mResponseCheckList;

	/**
	 * @return mTestMode boolean test mode 여부를 반환함.
	 */
	public boolean isTestMode() {
		return mTestMode;
	}

	/**
	 * 업데이트 받은 test mode와 현재 test mode가 다를 경우 변경 처리함.
	 * @param isTestMode TestMode 값
	 */
	public void setTestMode(boolean isTestMode) {
		// Setting the same value does nothing: no log line and no listener call. Every setter
		// below follows this rule.
		if (mTestMode != isTestMode) {
			if (logger != null) // 최초 생성 중에는 logger가 아직 없음
				logger.info("TestMode changed. [" + mTestMode + "] --> [" + isTestMode + "]");
			mTestMode = isTestMode;
			notifyChanges();
		}
	}

	/**
	 * @return  mResponseAllCheck boolean ResponseAllCheck 전체 검사 여부
	 */
	public boolean isResponseAllCheck() {
		return mResponseAllCheck;
	}

	/**
	 * 업데이트 받은 ResponseAllCheck와 현재 ResponseAllCheck가 다를 경우 변경 처리함.
	 * @param isResponseAllCheck 전체 검사 여부 값
	 */
	public void setResponseAllCheck(boolean isResponseAllCheck) {
		if (mResponseAllCheck != isResponseAllCheck) {
			if (logger != null)
				logger.info("ResponseAllCheck changed. [" + mResponseAllCheck + "] --> [" + isResponseAllCheck + "]");
			mResponseAllCheck = isResponseAllCheck;
			notifyChanges();
		}
	}

	/**
	 * @return mResponseCheckTimeMicro long ResponseCheckTime(마이크로초)을 반환함.
	 */
	public long getResponseCheckTimeMicro() {
		return mResponseCheckTimeMicro;
	}

	/**
	 * 업데이트 받은 ResponseTimeCheck가 양수이고 현재 ResponseTimeCheck와 다를 경우 변경 처리함.
	 * @param responseCheckTimeMicro ResponseCheckTime, 마이크로초 단위
	 */
	public void setResponseCheckTimeMicro(long responseCheckTimeMicro) {
		// Values of zero or less are dropped without a log line. This is the only numeric setter
		// with a range check.
		if (responseCheckTimeMicro > 0 && mResponseCheckTimeMicro != responseCheckTimeMicro) {
			if (logger != null)
				logger.info("ResponseCheckTime changed. [" + mResponseCheckTimeMicro + "us] --> [" + responseCheckTimeMicro + "us]");
			mResponseCheckTimeMicro = responseCheckTimeMicro;
			notifyChanges();
		}
	}

	/**
	 * @return  mResponseCheckList String 응답시간 검사 리스트 
	 */
	public String getResponseCheckList() {
		return mResponseCheckList;
	}

	/**
	 * 업데이트 받은 ResponseCheckList(응답시간 검사 리스트)와 현재 ResponseCheckList가 다를 경우 변경 처리함.
	 * @param responseCheckList
	 */
	public void setResponseCheckList(String responseCheckList) {
		// StringUtils.equals treats two nulls as equal. Null can replace a list and be replaced by
		// one, but setting null over null does nothing.
		if (!StringUtils.equals(responseCheckList, mResponseCheckList)) {
			if (logger != null)
				logger.info("ResponseCheckList changed. [" + mResponseCheckList + "] --> [" + responseCheckList + "]");
			mResponseCheckList = responseCheckList;
			notifyChanges();
		}
	}

	/**
	 * @return  mRedisBlocking boolean redis blocking 여부
	 */
	public boolean isRedisBlocking() {
		return mRedisBlocking;
	}

	/**
	 * 업데이트 받은 RedisBlocking 값과 현재 RedisBlocking 값이 다른 경우 변경 처리함.
	 * @param isRedisBlocking
	 */
	public void setRedisBlocking(boolean isRedisBlocking) {
		if (mRedisBlocking != isRedisBlocking) {
			if (logger != null)
				logger.info("IsRedisBlocking changed. [" + mRedisBlocking + "] --> [" + isRedisBlocking + "]");
			mRedisBlocking = isRedisBlocking;
			notifyChanges();
		}
	}

	/**
	 * @return  mHbaseBlocking boolean Hbase blocking 여부
	 */
	public boolean isHbaseBlocking() {
		return mHbaseBlocking;
	}

	/**
	 * 업데이트 받은 HbaseBlocking 값과 현재 HbaseBlocking 값이 다른 경우 변경 처리함.
	 * @param isHbaseBlocking
	 */
	public void setHbaseBlocking(boolean isHbaseBlocking) {
		if (mHbaseBlocking != isHbaseBlocking) {
			if (logger != null)
				logger.info("IsHbaseBlocking changed. [" + mHbaseBlocking + "] --> [" + isHbaseBlocking + "]");
			mHbaseBlocking = isHbaseBlocking;
			notifyChanges();
		}
	}

	/**
	 * @return  mLogPath String 로그 파일 위치
	 */
	public String getLogPath() {
		return mLogPath;
	}

	/**
	 * @return mLogPattern String 로그 패턴
	 */
	public String getLogPattern() {
		return mLogPattern;
	}

	/**
	 * @return  mLogFileSize String 로그 파일 사이즈
	 */
	public String getLogFileSize() {
		return mLogFileSize;
	}

	/**
	 * @return mlogLevel String 로그 레벨
	 */
	public String getLogLevel() {
		return mLogLevel;
	}

	/**
	 * 업데이트 받은 LogLevel 값이 null이 아니고 현재 Loglevel 값과 다른 경우 변경 처리함.
	 * @param in_logLevel 로그 레벨
	 */
	public void setLogLevel(String in_logLevel) {
		// This setter never stores null, so once a level is set it cannot be cleared back to null.
		if (null != in_logLevel && !in_logLevel.equals(mLogLevel)) {
			if (logger != null)
				logger.info("LogLevel changed. [" + mLogLevel + "] --> [" + in_logLevel + "]");
			mLogLevel = in_logLevel;
			notifyChanges();
		}
	}

	/**
	 * @return   mLogType LogType 로그 타입을 반환함.
	 */
	public LogType getLogType() {
		return mLogType;
	}

	/**
	 * 업데이트 받은 LogType 과 현재 LOGType 이 다른 경우 변경 처리함.
	 * @param in_LogType 로그 타입
	 */
	public void setLogType(LogType in_LogType) {
		// Compared by reference with !=. Unlike setLogLevel, null is accepted and stored.
		if (mLogType != in_LogType) {
			if (logger != null)
				logger.info("LogType changed. [" + mLogType + "] --> [" + in_LogType + "]");
			mLogType = in_LogType;
			notifyChanges();
		}
	}

	/**
	 * @return  mLongQueryExecutorRetrySleepTimeSec int Query 수행 쓰레드 관련 변수, 재수행전 sleep할 시간(초)을 반환함.
	 */
	public int getLongQueryExecutorRetrySleepTimeSec() {
		return mLongQueryExecutorRetrySleepTimeSec;
	}

	/**
	 * 업데이트 받은 LongQueryExecutorRetrySleepTimeSec 값과 현재 LongQueryExecutorRetrySleepTimeSec 값이 다른 경우 변경 처리함.
	 * @param in_LongQueryExecutorRetrySleepTimeSec int 값 
	 */
	public void setLongQueryExecutorRetrySleepTimeSec(int in_LongQueryExecutorRetrySleepTimeSec) {
		// There is no range check here. Zero or negative sleep times are stored and passed on as
		// given.
		if (mLongQueryExecutorRetrySleepTimeSec != in_LongQueryExecutorRetrySleepTimeSec) {
			if (logger != null)
				logger.info("LongQueryExecutorRetrySleepTimeSec changed. [" + mLongQueryExecutorRetrySleepTimeSec + "] --> ["
						+ in_LongQueryExecutorRetrySleepTimeSec + "]");
			mLongQueryExecutorRetrySleepTimeSec = in_LongQueryExecutorRetrySleepTimeSec;
			notifyChanges();
		}
	}

	/**
	 * @return  mLongQueryExecutorRetryCount int Query 수행 쓰레드 관련 변수, query retry 카운트를  반환함.
	 */
	public int getLongQueryExecutorRetryCount() {
		return mLongQueryExecutorRetryCount;
	}

	/**
	 * 업데이트 받은 LongQueryExecutorRetryCount 값과 현재 LongQueryExecutorRetryCount 값이 다른 경우 변경 처리함.
	 * @param in_longQueryExecutorRetryCount int 변경할 값
	 */
	public void setLongQueryExecutorRetryCount(int in_longQueryExecutorRetryCount) {
		if (mLongQueryExecutorRetryCount != in_longQueryExecutorRetryCount) {
			if (logger != null)
				logger.info("LongQueryExecutorRetryCount changed. [" + mLongQueryExecutorRetryCount + "] --> ["
						+ in_longQueryExecutorRetryCount + "]");
			mLongQueryExecutorRetryCount = in_longQueryExecutorRetryCount;
			notifyChanges();
		}
	}

	/**
	 * @return mLongQueryExecutorThreadMax int LongQueryExecutorThreadMax Query 수행 스레드 갯수를 반환함.
	 */
	public int getLongQueryExecutorThreadMax() {
		return mLongQueryExecutorThreadMax;
	}

	/**
	 * mLongQueryExecutorThreadMax 값이 다른 경우 설정하고 노티피케이션을 전달함.
	 * @param in_longQueryExecutorThreadMax 설정 값
	 */
	public void setLongQueryExecutorThreadMax(int in_longQueryExecutorThreadMax) {
		if (mLongQueryExecutorThreadMax != in_longQueryExecutorThreadMax) {
			if (logger != null)
				logger.info("LongQueryExecutorThreadMax changed. [" + mLongQueryExecutorThreadMax + "] --> ["
						+ in_longQueryExecutorThreadMax + "]");
			mLongQueryExecutorThreadMax = in_longQueryExecutorThreadMax;
			notifyChanges();
		}
	}

	/**
	 * @return mHbaseClientPauseMilli HBase 클라이언트 관련, 재수행전 sleep 할 시간(밀리초)을 반환함.
	 */
	public long getHbaseClientPauseMilli() {
		return mHbaseClientPauseMilli;
	}

	/**
	 * 업데이트 받은 HbaseClientPause 값과 현재 HbaseClientPause 값이 다른 경우 변경 처리함.
	 * @param in_hbaseClientPauseMilli long 변경할 값
	 */
	public void setHbaseClientPauseMilli(long in_hbaseClientPauseMilli) {
		if (mHbaseClientPauseMilli != in_hbaseClientPauseMilli) {
			if (logger != null)
				logger.info("HbaseClientPause changed. [" + mHbaseClientPauseMilli + "] --> [" + in_hbaseClientPauseMilli + "]");
			mHbaseClientPauseMilli = in_hbaseClientPauseMilli;
			notifyChanges();
		}
	}

	/**
	 * @return mHbaseClientRetriesNumber int HBase 클라이언트 관련, 재수행 시도할 횟수를 반환함.
	 */
	public int getHbaseClientRetriesNumber() {
		return mHbaseClientRetriesNumber;
	}

	/**
	 * 업데이트 받은 HbaseClientRetriesNumber 값과 현재 HbaseClientRetriesNumber 값이 다른 경우 변경 처리함.
	 * @param in_hbaseClientRetriesNumber int 변경할 값
	 */
	public void setHbaseClientRetriesNumber(int in_hbaseClientRetriesNumber) {
		if (mHbaseClientRetriesNumber != in_hbaseClientRetriesNumber) {
			if (logger != null)
				logger.info("HbaseClientRetriesNumber changed. [" + mHbaseClientRetriesNumber + "] --> ["
						+ in_hbaseClientRetriesNumber + "]");
			mHbaseClientRetriesNumber = in_hbaseClientRetriesNumber;
			notifyChanges();
		}
	}

	/**
	 * @return mHbasePoolMaxConnection int HBase 클라이언트 관련, Pool Max Connection 값을 반환함.
	 */
	public int getHbasePoolMaxConnection() {
		return mHbasePoolMaxConnection;
	}

	/**
	 * 업데이트 받은 in_hbasePoolMaxConnection 값과 현재 HbasePoolMaxConnection 값이 다른 경우 변경 처리함.
	 * @param in_hbasePoolMaxConnection int 변경할 값
	 */
	public void setHbasePoolMaxConnection(int in_hbasePoolMaxConnection) {
		if (mHbasePoolMaxConnection != in_hbasePoolMaxConnection) {
			if (logger != null)
				logger.info("HbasePoolMaxConnection changed. [" + mHbasePoolMaxConnection + "] --> [" + in_hbasePoolMaxConnection
						+ "]");
			mHbasePoolMaxConnection = in_hbasePoolMaxConnection;
			notifyChanges();
		}
	}

	/**
	 * @return mHbaseRpcTimeoutMilli long HBase 클라이언트 관련, RPC Timeout 시간(밀리초)을 반환함.
	 */
	public long getHbaseRpcTimeoutMilli() {
		return mHbaseRpcTimeoutMilli;
	}

	/**
	 * 업데이트 받은 HbaseRpcTimeout 값과 현재 HbaseRpcTimeout 값이 다른 경우 변경 처리함.
	 * @param in_hbaseRpcTimeoutMilli long 변경할 값
	 */
	public void setHbaseRpcTimeoutMilli(long in_hbaseRpcTimeoutMilli) {
		if (mHbaseRpcTimeoutMilli != in_hbaseRpcTimeoutMilli) {
			if (logger != null)
				logger.info("HbaseRpcTimeout changed. [" + mHbaseRpcTimeoutMilli + "] --> [" + in_hbaseRpcTimeoutMilli + "]");
			mHbaseRpcTimeoutMilli = in_hbaseRpcTimeoutMilli;
			notifyChanges();
		}
	}

	/**
	 * @return mHbaseRegionRetryIntervalAtHalfDownSec  한개 Region이 down일때 대기 시간, 초단위로 반환함.
	 */
	public int getHbaseRegionRetryIntervalAtHalfDownSec() {
		return mHbaseRegionRetryIntervalAtHalfDownSec;
	}

	/**
	 * 업데이트 받은 HbaseRegionRetryIntervalAtHalfDownSec 값과 현재 HbaseRegionRetryIntervalAtHalfDownSec 값이 다른 
	 * 경우 변경 처리함.
	 * @param in_HbaseRegionRetryIntervalAtHalfDownSec int 변경할 값
	 */
	public void setHbaseRegionRetryIntervalAtHalfDownSec(int in_HbaseRegionRetryIntervalAtHalfDownSec) {
		if (mHbaseRegionRetryIntervalAtHalfDownSec != in_HbaseRegionRetryIntervalAtHalfDownSec) {
			if (logger != null)
				logger.info("HbaseRegionRetryInterval changed. [" + mHbaseRegionRetryIntervalAtHalfDownSec + "] --> ["
						+ in_HbaseRegionRetryIntervalAtHalfDownSec + "]");
			mHbaseRegionRetryIntervalAtHalfDownSec = in_HbaseRegionRetryIntervalAtHalfDownSec;
			notifyChanges();
		}
	}

	/**
	 * @return  mHbaseRegionRetryIntervalAtFullDownSec int 모든 Region이 down일 때 대기 시간을 초단위로 반환함
	 */
	public int getHbaseRegionRetryIntervalAtFullDownSec() {
		return mHbaseRegionRetryIntervalAtFullDownSec;
	}

	/**
	 * 업데이트 받은 in_hbaseRegionRetryIntervalAtFullDownSec 값과 현재 mHbaseRegionRetryIntervalAtFullDownSec 값이 다를 경우 변경 처리함. 
	 * @param in_hbaseRegionRetryIntervalAtFullDownSec int 변경 값
	 */
	public void setHbaseRegionRetryIntervalAtFullDownSec(int in_hbaseRegionRetryIntervalAtFullDownSec) {
		if (mHbaseRegionRetryIntervalAtFullDownSec != in_hbaseRegionRetryIntervalAtFullDownSec) {
			if (logger != null)
				logger.info("HbaseRegionObstacleRetryInterval changed. [" + mHbaseRegionRetryIntervalAtFullDownSec + "] --> ["
						+ in_hbaseRegionRetryIntervalAtFullDownSec + "]");
			mHbaseRegionRetryIntervalAtFullDownSec = in_hbaseRegionRetryIntervalAtFullDownSec;
			notifyChanges();
		}
	}

	/**
	 * @return  mHbaseIpcSocketTimeoutMilli long Hbase소켓 ipc timeout을 밀리초 단위로 반환함. 
	 */
	public long getHbaseIpcSocketTimeoutMilli() {
		return mHbaseIpcSocketTimeoutMilli;
	}

	/**
	 * 업데이트 받은 in_hbaseIpcSocketTimeoutMilli 값과 현재 mHbaseIpcSocketTimeoutMilli 값이 다른경우 변경 처리함.
	 * @param in_hbaseIpcSocketTimeoutMilli long 변경 값
	 */
	public void setHbaseIpcSocketTimeoutMilli(long in_hbaseIpcSocketTimeoutMilli) {
		if (mHbaseIpcSocketTimeoutMilli != in_hbaseIpcSocketTimeoutMilli) {
			if (logger != null)
				logger.info("HbaseIpcSocketTimeout changed. [" + mHbaseIpcSocketTimeoutMilli + "] --> [" + in_hbaseIpcSocketTimeoutMilli
						+ "]");
			mHbaseIpcSocketTimeoutMilli = in_hbaseIpcSocketTimeoutMilli;
			notifyChanges();
		}
	}

	/**
	 * @return mLoggingHbaseBirthTurnOff boolean Hbase Birth 항목 로그 On/off 설정값을 반환함.
	 */
	public boolean isLoggingHbaseBirthTurnOff() {
		return mLoggingHbaseBirthTurnOff;
	}

	/**
	 * @return mLoggingHbaseRefreshTurnOff boolean Hbase 리프레시 항목 로그 On/off하는 설정값을 Boolean형으로 반환함.
	 */
	public boolean isLoggingHbaseRefreshTurnOff() {
		return mLoggingHbaseRefreshTurnOff;
	}

	/**
	 * @return mLoggingHbaseDisabledTurnOff boolean Hbase 비활성 로그 On/off하는 설정값을 Boolean형으로 반환함. 
	 */
	public boolean isLoggingHbaseDisabledTurnOff() {
		return mLoggingHbaseDisabledTurnOff;
	}

	/**
	 * @return mLoggingRedisBirthTurnOff boolean Redis Birth 항목 로그 On/off하는 설정값을 Boolean형으로 반환함.
	 */
	public boolean isLoggingRedisBirthTurnOff() {
		return mLoggingRedisBirthTurnOff;
	}

	/**
	 * 현재 Redis Refresh에 대한 Logging On/Off 설정 값을 반환함.
	 * @return   mLoggingRedisRefreshTurnOff boolean
	 */
	public boolean isLoggingRedisRefreshTurnOff() {
		return mLoggingRedisRefreshTurnOff;
	}

	/**
	 * @return  mLoggingRedisDisabledTurnOff boolean Redis 비활성 로그 On/off하는 설정값을 Boolean형으로 반환함.
	 */
	public boolean isLoggingRedisDisabledTurnOff() {
		return mLoggingRedisDisabledTurnOff;
	}

	/**
	 * @return  mStatBirthList String Birth 통계 항목 리스트를 문자열로 반환함.
	 */
	public String getStatBirthList() {
		return mStatBirthList;
	}

	/**
	 * @return mStatRefreshList   String Refresh 통계 항목 리스트를 문자열로 반환함.
	 */
	public String getStatRefreshList() {
		return mStatRefreshList;
	}

	/**
	 * @return mStatDisableList String Disable 통계 항목 리스트를 문자열로 반환함.
	 */
	public String getStatDisableList() {
		return mStatDisableList;
	}

	/**
	 * @return  mLongQueryOmdCheckIntervalTimeSec  int LONGQUERY 기능 중 OMD 체크 주기(초)를 반환함.
	 */
	public int getLongQueryOmdCheckIntervalTimeSec() {
		return mLongQueryOmdCheckIntervalTimeSec;
	}

	/**
	 * @return mRedisConnectionThreadCountMax int Redis 연결 최대 쓰레드 갯수를 반환함.
	 */
	public int getRedisConnectionThreadCountMax() {
		return mRedisConnectionThreadCountMax;
	}
}
