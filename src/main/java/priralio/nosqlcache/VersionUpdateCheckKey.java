/*
 * Collects the version tuples a cached read depends on and compares them with a newer set.
 * addVersionTuple looks up each table's code and files the tuple under the HBase list when the
 * table is personal, otherwise under the Redis list. The Redis and HBase success flags are set and
 * read by callers. compareVersion pairs tuples by identifier across two keys and returns the first
 * nonzero version gap, checking HBase tuples before Redis ones. The uninitialized checks scan one
 * list for the sentinel version.
 */
package priralio.nosqlcache;

import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.conf.TableCode;
import priralio.nosqlcache.conf.TableMapper;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

/**
 * 
 * 1. 특정 업데이트가 발생되면 이에 대한 변경을 확인필요한 키값을 관리
 * 2. DAO(implemented VersionUpdateExcutor)가 업데이트되었다면, key값을 추가합니다.
 *
 */
public class VersionUpdateCheckKey {    
    static final Logger gLogger = CLogger.getLogger(VersionUpdateCheckKey.class);
    /**
     * Becomes true when a personal-table tuple is added and is not reset by clear().
     */
    public boolean hasPersonalTable = false;
    /**
     * The getters return these same list objects, so anything a caller adds or removes changes
     * this key.
     */
    List<VersionTuple> redisTuples = new ArrayList<VersionTuple>();
    List<VersionTuple> hbaseTuples = new ArrayList<VersionTuple>();
    NosqlCacheException mLastException = null;
    
    /**
     * Redis에 대해 정상적으로 조회해왔는지를 확인하는 플래그
     */
    private boolean mIsSuccessfullyRetrievedFromRedis = false; 

    public boolean isSuccessfullyRetrievedFromRedis() {
        return mIsSuccessfullyRetrievedFromRedis;
    }

    public void setSuccessfullyRetrievedFromRedis(
            boolean isRetrievedFromRedis) {
        this.mIsSuccessfullyRetrievedFromRedis = isRetrievedFromRedis;
    }

    public boolean isSuccessfullyRetrievedFromHbase() {
        return mIsSuccessfullyRetrievedFromHbase;
    }

    public void setSuccessfullyRetrievedFromHbase(
            boolean isRetrievedFromHbase) {
        this.mIsSuccessfullyRetrievedFromHbase = isRetrievedFromHbase;
    }
    /**
     * Hbase에 대해 정상적으로 조회해왔는지를 확인하는 플래그
     */
    private boolean mIsSuccessfullyRetrievedFromHbase = false; 
    

    public VersionUpdateCheckKey() {}
    
    /**
     * Adds one tuple at construction; any NosqlCacheException from the table lookup is passed on
     * and no object is returned.
     */
    public VersionUpdateCheckKey(String tableName, String... rowKeys) throws NosqlCacheException {        
        addVersionTuple(tableName, rowKeys);
    }
    
    /**
     * All row keys of one call go into a single tuple; tuples are never merged, so adding the same
     * table twice appends two tuples.
     */
    public void addVersionTuple(String tableName, String ... rowKeys) throws NosqlCacheException {
        TableCode tableCode = TableMapper.getTableCode(tableName);
        List<VersionTuple> tuples = null;
        // The personal flag of the table code alone picks the store: personal tables go to the
        // HBase list, every other table to the Redis list.
        if(tableCode.isPersonalTable()) {
            hasPersonalTable = true;
            tuples = hbaseTuples;
        } else {
            tuples = redisTuples;
        }

        tuples.add(new VersionTuple(tableCode, rowKeys));
    }

    /**
     * Empties both lists but leaves hasPersonalTable and the two retrieval flags as they were.
     */
    public void clear() {
        redisTuples.clear();
        hbaseTuples.clear();
    }
 
    public List<VersionTuple> getHbaseVersionTuples() {
        return hbaseTuples;
    }
    
    public List<VersionTuple> getRedisVersionTuples() {
        return redisTuples;
    }
    
    /**
     * Positive means the argument's version is ahead, negative means behind; 0 means every tuple
     * with a matching identifier has the same version, or nothing matched, or either list is
     * empty.
     */
    public int compareHbaseVersions(VersionUpdateCheckKey newVersions) {
        int compared = 0;
        for(VersionTuple thisTuple: getHbaseVersionTuples()) {
            for(VersionTuple newTuple: newVersions.getHbaseVersionTuples()) {
                if(thisTuple.hasSameIdentifier(newTuple)) {
                    // Example: this tuple at version 5 and a matching new tuple at 7 give 7 - 5 =
                    // 2.
                    compared = (int) (newTuple.getVersionNumber() - thisTuple.getVersionNumber());                    
                }
                
                // Stops scanning the argument's tuples at the first nonzero gap; matches with
                // equal versions leave 0 and the scan goes on.
                if(compared != 0) {
                    break;
                }
            }            
            
            // Returns the first nonzero gap in this key's tuple order, so later tuples are not
            // examined.
            if(compared != 0) {
                return compared;
            }
        }            
        
        return compared;       
    }
    
    /**
     * Same pairing and early exit as compareHbaseVersions, applied to the Redis lists.
     */
    public int compareRedisVersions(VersionUpdateCheckKey newVersions) {
        int compared = 0;
        for (VersionTuple thisTuple : getRedisVersionTuples()) {
            for (VersionTuple newTuple : newVersions.getRedisVersionTuples()) {
                if (thisTuple.hasSameIdentifier(newTuple)) {
                    compared = (int) (newTuple.getVersionNumber() - thisTuple
                            .getVersionNumber());
                }

                if (compared != 0) {
                    break;
                }
            }

            if (compared != 0) {
                return compared;
            }
        }

        return compared;
    }
    
    
    /**
     * Redis tuples are compared only when the HBase comparison gives 0; e.g. HBase gap 0 and Redis
     * gap 3 return 3, while HBase gap -1 returns -1 without looking at Redis.
     */
    public int compareVersion(VersionUpdateCheckKey newVersions) {
        int compared = 0;
        
        compared = compareHbaseVersions(newVersions);
        if(compared == 0) {
            compared = compareRedisVersions(newVersions);
        }
        
        return compared;
    }
    
    /**
     * Check whether it has been uninitialized Hbase version keys
     */
    public boolean hasUnintializedHbaseVersionKeys() {
        // Returns true at the first HBase tuple whose version equals
        // VersionTuple.UNAUTHROIZED_VALUE; an empty list gives false.
        for(VersionTuple thisTuple: getHbaseVersionTuples()) {
            if(thisTuple.getVersionNumber() == VersionTuple.UNAUTHROIZED_VALUE ) {
                return true;
            }
        }
               
        return false;
    }
    
    /**
     * Check whether it has been uninitialized Redis version keys
     */
    public boolean hasUnintializedRedisVersionKeys() {
        // Same scan over the Redis tuples; an empty list gives false.
        for(VersionTuple thisTuple: getRedisVersionTuples()) {
            if(thisTuple.getVersionNumber() == VersionTuple.UNAUTHROIZED_VALUE ) {
                return true;
            }
        }
               
        return false;
    }    

    
    @Override
    public String toString() {
        // Every header line is prefixed with the calling thread's name and id so dumps from
        // concurrent threads can be told apart; tuples are appended by their own toString with no
        // separator, Redis before HBase.
        String threadName = Thread.currentThread().getName();
        long threadId = Thread.currentThread().getId();
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(threadName).append(":").append(threadId).append("] ")
        .append("---------------- VersionUpdateCheck Key Start ---------------")
        .append("\n");
        sb.append("[").append(threadName).append(":").append(threadId).append("] ").append("hasPersonalTable:").append(hasPersonalTable).append("\n");
        
        sb.append("[").append(threadName).append(":").append(threadId).append("] ").append("------------Redis Version Tuple -----------\n");
        for(VersionTuple tuple: getRedisVersionTuples()) { 
            sb.append(tuple.toString());
        }       
        
        sb.append("[").append(threadName).append(":").append(threadId).append("] ").append("------------HBase Version Tuple -----------\n");
        for(VersionTuple tuple: getHbaseVersionTuples()) { 
            sb.append(tuple.toString());
        }
        sb.append("[").append(threadName).append(":").append(threadId).append("] ")
        .append("---------------- VersionUpdateCheck Key End ---------------")
        .append("\n");
                        
        return sb.toString();
    }   

    

}
