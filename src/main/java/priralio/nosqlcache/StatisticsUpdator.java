/*
 * Contract for recording a cache statistic of a given type against one query's row key.
 */
package priralio.nosqlcache;

import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.stat.CacheStatType;

public interface StatisticsUpdator {

     public void updateStatstic(CacheStatType statType, RowKeyList rowKeys) throws NosqlCacheException;
}
