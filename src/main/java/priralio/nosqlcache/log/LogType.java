/*
 * Two log filtering modes, level and above or exactly that level, each with a number.
 */
package priralio.nosqlcache.log;

public enum LogType
{
    ABOVE(1),
    
    EXACT(2);
    
    private int mLogType;
    
    LogType(int logType)
    {
        mLogType = logType;
    }
    
    public int getValue()
    {
        return mLogType;
    }
}
