/*
 * Publishes three boolean switches from the runtime configuration over JMX, plus two read-only
 * lists of pool statistics. The switches are pass-throughs: each getter and setter forwards to the
 * configuration object taken when the bean is built, so a change made from a JMX console lands in
 * that object. The pool lists are rebuilt on every read. The code scans the registered counting
 * pool wrappers, keeps those whose class name ends with a given suffix, and copies each match's
 * counters into a fresh PoolValueVO.
 */
package priralio.nosqlcache.runtimestat;

import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.CountingPoolWrapper;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;

import org.apache.commons.lang.StringUtils;

public class ConnectionPolicyImpl implements ConnectionPolicyMXBean {

    static final String domainName = "uplus.nosqlcache.runtimestat";
    static final String className = "ConnectionPolicy";
    
    /**
     * Joins the domain and type constants into "<domain>:type=ConnectionPolicy". MBeanRegister
     * registers this bean under that name, so changing either constant moves the bean for JMX
     * clients.
     */
    public static String getObjectName() {
        return domainName + ":" + "type=" + className;
    }

    /**
     * Fetched once per bean instance at construction; every accessor below goes through this
     * reference instead of calling getInstance again.
     */
    RuntimeAdaptableConfiguration runtimeConfig = RuntimeAdaptableConfiguration.getInstance();

    
    @Override
    public boolean isTestMode() {
        return runtimeConfig.isTestMode();
    }

    
    @Override
    public void setTestMode(boolean testMode) {
        // The flag is written as given, with no check or conversion.
        runtimeConfig.setTestMode(testMode);
    }

    
    @Override
    public boolean isRedisBlocking() {
        return runtimeConfig.isRedisBlocking();
    }

    
    @Override
    public void setRedisBlocking(boolean redisBlocking) {
        runtimeConfig.setRedisBlocking(redisBlocking);
    }

    
    @Override
    public boolean isHbaseBlocking() {
        return runtimeConfig.isHbaseBlocking();
    }

    
    @Override
    public void setHbaseBlocking(boolean hbaseBlocking) {
        runtimeConfig.setHbaseBlocking(hbaseBlocking);
    }

    
    @Override
    public List<PoolValueVO> getRedisPoolList() {
        // The suffix test ignores case and runs on the fully qualified name, so classes named
        // a.b.RedisConnectionPool and a.b.redisconnectionpool both match.
        return getFilteredList("RedisConnectionPool");
    }

    
    @Override
    public List<PoolValueVO> getHbasePoolList() {
        return getFilteredList("HBaseConnectionPool");
    }
    
    /**
     * Here className is the parameter, which hides this class's static className constant. Entries
     * keep the order of CountingPoolWrapper.getCountingPoolList(). If no wrapper matches, the
     * result is an empty list, not null.
     */
    private List<PoolValueVO> getFilteredList(String className) {

        List<PoolValueVO> resultList = new ArrayList<PoolValueVO>();

        List<CountingPoolWrapper> list = CountingPoolWrapper.getCountingPoolList();

        for (CountingPoolWrapper wrapper : list) {

            // getClass() gives the runtime subclass, so the filter follows the concrete wrapper
            // type rather than the declared CountingPoolWrapper.
            String name = wrapper.getClass().getName();

            if (StringUtils.endsWithIgnoreCase(name, className)) {

                // The counters are copied as primitives at call time, so a returned object does
                // not change when the pool later updates its own counts.
                PoolValueVO vo = new PoolValueVO();
                vo.setClassName(wrapper.getClass().getName());
                vo.setActiveConnectionThreadCount(wrapper.getActiveConnectionThreadCount());
                vo.setTotalConnectionThreadCountMax(wrapper.getTotalConnectionThreadCountMax());
                vo.setErrorCountInThisSection(wrapper.getErrorCountInThisSection());
                vo.setTotalErrorCount(wrapper.getTotalErrorCount());
                vo.setAverageElaspedTime(wrapper.getAverageElaspedTime());
                vo.setTotalElaspedTime(wrapper.getTotalElaspedTime());
                vo.setTotalUsageCount(wrapper.getTotalUsageCount());

                resultList.add(vo);
            }
        }

        return resultList;
    }

    /**
     * Holds a snapshot of one pool's counters; as an element of an MXBean attribute, its getters
     * define the fields a JMX client sees.
     */
    public class PoolValueVO {
        private String mClassName;
        private int mActiveConnectionThreadCount;
        private long mTotalConnectionThreadCountMax;
        private long mErrorCountInThisSection;
        private long mTotalErrorCount;
        private long mAverageElaspedTime;
        private long mTotalElaspedTime;
        private long mTotalUsageCount;
        
        
        public String getClassName() {
            return mClassName;
        }
        public void setClassName(String className) {
            this.mClassName = className;
        }
        public int getActiveConnectionThreadCount() {
            return mActiveConnectionThreadCount;
        }
        public void setActiveConnectionThreadCount(int activeConnectionThreadCount) {
            this.mActiveConnectionThreadCount = activeConnectionThreadCount;
        }
        public long getTotalConnectionThreadCountMax() {
            return mTotalConnectionThreadCountMax;
        }
        public void setTotalConnectionThreadCountMax(long totalConnectionThreadCountMax) {
            this.mTotalConnectionThreadCountMax = totalConnectionThreadCountMax;
        }
        public long getErrorCountInThisSection() {
            return mErrorCountInThisSection;
        }
        public void setErrorCountInThisSection(long errorCountInThisSection) {
            this.mErrorCountInThisSection = errorCountInThisSection;
        }
        public long getTotalErrorCount() {
            return mTotalErrorCount;
        }
        public void setTotalErrorCount(long totalErrorCount) {
            this.mTotalErrorCount = totalErrorCount;
        }
        public long getAverageElaspedTime() {
            return mAverageElaspedTime;
        }
        public void setAverageElaspedTime(long averageElaspedTime) {
            this.mAverageElaspedTime = averageElaspedTime;
        }
        public long getTotalElaspedTime() {
            return mTotalElaspedTime;
        }
        public void setTotalElaspedTime(long totalElaspedTime) {
            this.mTotalElaspedTime = totalElaspedTime;
        }
        public long getTotalUsageCount() {
            return mTotalUsageCount;
        }
        public void setTotalUsageCount(long totalUsageCount) {
            this.mTotalUsageCount = totalUsageCount;
        }
        
        
        
    }

    

}
