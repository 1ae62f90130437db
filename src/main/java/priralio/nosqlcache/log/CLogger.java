/*
 * Configures logback once, lazily, on the first call to any getLogger overload. Building the
 * single instance registers it as a change listener and sets the level of the package logger. It
 * also detaches that logger from ancestor appenders, attaches the rolling file appender and pins
 * the ZooKeeper client logger to INFO. mLogLevel and mLogType hold the last applied settings;
 * updateConfigurations compares them with the runtime configuration and resets the level and the
 * appender filters. updateConfigurations relies on appender and filter, which buildFileAppender
 * sets during construction.
 */
package priralio.nosqlcache.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.ConfigurationChangeListener;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.util.FinalWrapper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Sets up logback for the priralio.nosqlcache logger: one rolling file appender, with its level and
 * filter taken from the runtime configuration and reapplied when that configuration changes.
 */
public class CLogger implements ConfigurationChangeListener {

	/**
	 * Loggers named by classes under this package are children of this one in logback's hierarchy,
	 * so they inherit its level and file appender.
	 */
	public static final String LOGGER_NAME = "priralio.nosqlcache";
	public static final String ZOOKEEPER_LOGGER_NAME = "org.apache.zookeeper.ClientCnxn";

	static FinalWrapper<CLogger> singletone;

	/**
	 * Double-checked: the lock is taken only while no instance exists, and the second check inside
	 * it keeps two threads from both creating one.
	 */
	public static void initialziedOnce() {
		FinalWrapper<CLogger> holder = singletone;

		if (holder == null) {
			synchronized (CLogger.class) {
				if (singletone == null) {
					singletone = new FinalWrapper<CLogger>(new CLogger());
				}
				holder = singletone;
			}
		}
	}

	String mLogLevel = "";
	LogType mLogType = LogType.ABOVE;
	LevelFilter filter = null;
	RollingFileAppender<ILoggingEvent> appender = null;

	/**
	 * If both level and type change, e.g. INFO/ABOVE to WARN/EXACT, the first block applies WARN.
	 * mLogLevel then matches, so the second block also runs, records EXACT and reattaches the
	 * filter.
	 */
	@Override
	public void updateConfigurations() {
		RuntimeAdaptableConfiguration config = RuntimeAdaptableConfiguration
				.getInstance();

		if (!mLogLevel.equals(config.getLogLevel())) {
			mLogLevel = config.getLogLevel();

			Logger nosqlCacheLogger = (Logger) LoggerFactory
					.getLogger(LOGGER_NAME);
			nosqlCacheLogger.setLevel(getLogLevel(mLogLevel));

			if (config.getLogType() == LogType.EXACT) {
				// buildFileAppender always creates a filter, so this rebuilds it from the new
				// mLogLevel.
				if (filter != null) {
					filter = getLevelFilter();
				}

				// Clearing first keeps exactly one level filter on the appender.
				appender.clearAllFilters();
				appender.addFilter(filter);
			} else {
				// With no filter, the logger level alone decides, so that level and everything
				// above it reach the file.
				appender.clearAllFilters();
			}
		}

		if (mLogLevel.equals(config.getLogLevel())
				&& (mLogType != config.getLogType())) {
			mLogType = config.getLogType();

			if (config.getLogType() == LogType.EXACT) {
				if (filter != null) {
					filter = getLevelFilter();
				}

				appender.clearAllFilters();
				appender.addFilter(filter);
			} else {
				appender.clearAllFilters();
			}
		}
	}

	/**
	 * Each overload triggers setup first; the cast requires logback to be the SLF4J backend.
	 */
	public static Logger getLogger() {
		initialziedOnce();
		return (Logger) LoggerFactory.getLogger(LOGGER_NAME);
	}

	public static Logger getLogger(String className) {
		initialziedOnce();
		return (Logger) LoggerFactory.getLogger(className);
	}

	public static Logger getLogger(Class claz) {
		initialziedOnce();
		return (Logger) LoggerFactory.getLogger(claz);
	}

	/**
	 * The listener is registered before initialize runs.
	 */
	private CLogger() {
		RuntimeAdaptableConfiguration.getInstance()
				.addConfigurationChangeListener(this);

		initialize();
	}

	/**
	 * Any failure is printed to standard error and the instance is still kept, so later calls do
	 * not retry setup.
	 */
	private void initialize() {
		try {

			mLogLevel = RuntimeAdaptableConfiguration.getInstance()
					.getLogLevel();
			mLogType = RuntimeAdaptableConfiguration.getInstance().getLogType();

			LoggerContext loggerContext = (LoggerContext) LoggerFactory
					.getILoggerFactory();

			Logger nosqlCacheLogger = (Logger) LoggerFactory
					.getLogger(LOGGER_NAME);
			nosqlCacheLogger.setLevel(getLogLevel(mLogLevel));
			// Without this, events would also reach appenders of ancestor loggers such as the root
			// logger.
			nosqlCacheLogger.setAdditive(false);

			RollingFileAppender<ILoggingEvent> fileAppender = buildFileAppender(loggerContext);

			nosqlCacheLogger.addAppender(fileAppender);

			// Configure ZooKeeper INFO Log always.
			Logger zookeeperLogger = (Logger) LoggerFactory
					.getLogger(ZOOKEEPER_LOGGER_NAME);
			// Set regardless of the configured level.
			zookeeperLogger.setLevel(Level.INFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches names case-insensitively; FATAL maps to ERROR since logback has no FATAL level, and
	 * null or any other text, e.g. "TRACE", falls back to DEBUG.
	 */
	private static Level getLogLevel(String strLogLevel) {
		return (strLogLevel != null) ? (strLogLevel
				.equalsIgnoreCase("DEBUG") ? Level.DEBUG : (strLogLevel
				.equalsIgnoreCase("INFO") ? Level.INFO
				: (strLogLevel.equalsIgnoreCase("WARN") ? Level.WARN
						: (strLogLevel.equalsIgnoreCase("ERROR") ? Level.ERROR
								: (strLogLevel.equalsIgnoreCase("FATAL") ? Level.ERROR
										: Level.DEBUG)))))
				: Level.DEBUG;
	}

	private RollingFileAppender<ILoggingEvent> buildFileAppender(
			LoggerContext context) {
		PatternLayoutEncoder ple = new PatternLayoutEncoder();
		ple.setPattern("%date %5level [%thread] [%25file:%5line] %msg %ex{full} %n");
		ple.setContext(context);
		ple.start();

		appender = new RollingFileAppender<ILoggingEvent>();
		appender.setAppend(true);
		appender.setContext(context);
		appender.setEncoder(ple);
		appender.setFile(FilenameUtils.separatorsToSystem(Configuration.getInstance().getLogPath()));
		appender.setPrudent(false);

		SizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
		triggeringPolicy.setContext(context);
		// A blank setting leaves the maximum size unset on the triggering policy.
		String size = Configuration.getInstance().getLogFileSize();
		if (StringUtils.isNotBlank(size)) {
			triggeringPolicy.setMaxFileSize(size);
		}

		TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
		rollingPolicy.setContext(context);
		rollingPolicy.setFileNamePattern(FilenameUtils.separatorsToSystem(Configuration.getInstance()
				.getLogPattern()));
		// The rolling policy and the size-and-time trigger reference each other, and the policy
		// gets its parent appender before start.
		rollingPolicy
				.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);

		// attach the rolling policy to the appender
		triggeringPolicy.setTimeBasedRollingPolicy(rollingPolicy);
		appender.setRollingPolicy(rollingPolicy);
		appender.setTriggeringPolicy(triggeringPolicy);
		rollingPolicy.setParent(appender);
		rollingPolicy.start();

		/* LevelFilter */

		filter = getLevelFilter();

		// Reads the type from Configuration here, while updateConfigurations reads it from
		// RuntimeAdaptableConfiguration.
		if (Configuration.getInstance().getLogType() == LogType.EXACT) {
			// 설정된 레벨만 로그를 남기도록 설정
			appender.addFilter(filter);
		} else {
			// 설정된 레벨 이상을 모두 로그로 남기도록 설정
			appender.clearAllFilters();
		}

		// Restarting makes the appender open its file with the encoder, policies and filter set
		// above.
		appender.stop();
		appender.start();

		return appender;
	}

	/**
	 * Accepts only events at exactly the level of mLogLevel and denies the rest, e.g. "WARN" keeps
	 * WARN lines and drops ERROR ones.
	 */
	private LevelFilter getLevelFilter() {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory
				.getILoggerFactory();

		// 설정된 레벨과 일치하는 로그만 허용
		LevelFilter filter = new LevelFilter();
		filter.setContext(loggerContext);
		filter.setLevel(getLogLevel(mLogLevel));
		filter.setOnMatch(FilterReply.ACCEPT);
		filter.setOnMismatch(FilterReply.DENY);
		filter.start();
		return filter;
	}

}
