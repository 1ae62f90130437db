/*
 * Caches Consistency settings by level name in a concurrent map, asking Configuration only on a
 * miss. Unknown levels fall back to the configuration's "CHK_LEVEL_0" entry.
 */
package priralio.nosqlcache.conf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConsistencyMapper {
    private static ConcurrentMap<String, Consistency> mMap = new ConcurrentHashMap<String, Consistency>();
    
    static {
        /**
         * 체크 단계0 (즉, 일관성 체크수행하지 않음)은 자주 쓰이니 캐시에 올려둔다.
         */
        Consistency level0 = new Consistency();
        level0.setInitialInterval(0);
        level0.setLastInterval(0);
        level0.setTransitMultiple(0);        
        // Preloading this key lets the common no-check level be served from the map without asking
        // Configuration.
        mMap.put("CHK_LEVEL_0", level0);
    }
    
    public static Consistency getConsistency(String key) {
        if (mMap.containsKey(key)){
            return mMap.get(key);
        }
        
        Consistency consistency = Configuration.getInstance().getConsistency(key);
        
        if ( null != consistency ) {
            // putIfAbsent keeps whichever entry a concurrent first load stored, though this call
            // still returns its own object.
            mMap.putIfAbsent(key, consistency);
        } else
            consistency = Configuration.getInstance().getConsistency("CHK_LEVEL_0");
        
        return consistency;
    }
    
    /**
     * The SQL id is parsed for its service name, the service's level name is read from
     * Configuration, and that name is resolved through getConsistency.
     */
    public static Consistency getConsistencyWithSqlId(String sqlId) {
        SqlIdParser parser = new SqlIdParser(sqlId);        
        String checkLevel = Configuration.getInstance().getConsistencyLevel( parser.getServiceName());                
        return getConsistency(checkLevel);
    }
}
