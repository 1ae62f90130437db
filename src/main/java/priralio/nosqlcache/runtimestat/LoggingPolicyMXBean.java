/*
 * Defines the JMX view of LoggingPolicyImpl. The three getters without setters are read-only
 * attributes, while each get/set or is/set pair forms a writable attribute.
 */
package priralio.nosqlcache.runtimestat;

import priralio.nosqlcache.log.LogType;

public interface LoggingPolicyMXBean {

    public String getLogPath();
    
    public String getLogPattern();
    
    public String getLogFileSize();
    
    public String getLogLevel();
    public void setLogLevel(String logLevel);

    public LogType getLogType();
    public void setLogType(LogType logType);

    public boolean isResponseAllCheck();
    public void setResponseAllCheck(boolean responseAllCheck);

    public long getResponseCheckTimeMicro();
    public void setResponseCheckTimeMicro(long responseCheckTimeMicro);

    public String getResponseCheckList();
    public void setResponseCheckList(String responseCheckList);
}
