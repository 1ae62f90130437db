/*
 * Publishes the logging settings of the runtime configuration over JMX. Path, pattern and file
 * size are read-only; the level, log type and response-check settings can be changed. Each method
 * forwards to the configuration object taken at construction. Only setLogLevel validates its
 * input, and only setResponseCheckList rewrites it.
 */
package priralio.nosqlcache.runtimestat;

import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.log.LogType;

import org.apache.commons.lang.StringUtils;

public class LoggingPolicyImpl implements LoggingPolicyMXBean {

    static final String domainName = "uplus.nosqlcache.runtimestat";
    static final String className = "LoggingPolicy";
    
    public static String getObjectName() {
        return domainName + ":" + "type=" + className;
    }

    RuntimeAdaptableConfiguration runtimeConfig = RuntimeAdaptableConfiguration.getInstance();
    
    
    @Override
    public String getLogPath() {
        return runtimeConfig.getLogPath();
    }
    
    
    @Override
    public String getLogPattern() {
        return runtimeConfig.getLogPattern();
    }
    
    
    @Override
    public String getLogFileSize() {
        return runtimeConfig.getLogFileSize();
    }
    
    
    @Override
    public String getLogLevel() {
    
        return runtimeConfig.getLogLevel();
    }

    
    @Override
    public void setLogLevel(String logLevel) {
        
        // Accepts debug, info, warn or error in any letter case and stores the string as given, so
        // "Info" is stored as "Info" without normalising. A null level fails every
        // equalsIgnoreCase test and reaches the exception.
        if ("debug".equalsIgnoreCase(logLevel) || 
            "info".equalsIgnoreCase(logLevel) || 
            "warn".equalsIgnoreCase(logLevel) || 
            "error".equalsIgnoreCase(logLevel)) {
            
            runtimeConfig.setLogLevel(logLevel);
            
        } else {
            // Rejecting here leaves the current level untouched, and the caller receives the
            // exception.
            throw new IllegalArgumentException("Input Valid Log Level - DEBUG / INFO / WARN / ERROR");
        }
    }

    
    @Override
    public LogType getLogType() {
        
        return runtimeConfig.getLogType();
    }

    
    @Override
    public void setLogType(LogType logType) {
        
        runtimeConfig.setLogType(logType);
    }

    
    @Override
    public boolean isResponseAllCheck() {
        return runtimeConfig.isResponseAllCheck();
    }

    
    @Override
    public void setResponseAllCheck(boolean responseAllCheck) {
        runtimeConfig.setResponseAllCheck(responseAllCheck);
    }

    
    @Override
    public long getResponseCheckTimeMicro() {
        return runtimeConfig.getResponseCheckTimeMicro();
    }

    
    @Override
    public void setResponseCheckTimeMicro(long responseCheckTimeMicro) {
        runtimeConfig.setResponseCheckTimeMicro(responseCheckTimeMicro);
    }

    
    @Override
    public String getResponseCheckList() {
        return runtimeConfig.getResponseCheckList();
    }

    
    @Override
    public void setResponseCheckList(String responseCheckList) {
        // defaultString turns null into an empty string, so this setter never passes null to the
        // configuration; any other value, blanks included, passes unchanged.
        responseCheckList = StringUtils.defaultString(responseCheckList);
        runtimeConfig.setResponseCheckList(responseCheckList);
    }
}
