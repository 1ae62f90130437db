/*
 * Holds cache settings for one table and keeps a static registry of them keyed by table name.
 * setTableFeatures fills the registry and getTableFeature reads it.
 */
package priralio.nosqlcache.conf;

import java.util.HashMap;
import java.util.List;

public class CacheTableFeature {
    String tableName;
    String tableCode;
    boolean isRedis;
    boolean isTable;
    
    /**
     * One registry shared by every caller, a plain HashMap with no synchronization.
     */
    static HashMap<String, CacheTableFeature> FEATURE_LIST = new HashMap<String, CacheTableFeature>();
   
    /**
     * Adds to the registry without clearing it; a later feature with the same table name replaces
     * the earlier one.
     */
    public static void setTableFeatures(List<CacheTableFeature> featureList) {
        for(CacheTableFeature feature: featureList) {
            FEATURE_LIST.put(feature.tableName, feature);
        }
    }
    
    public CacheTableFeature(String tableName, String tableCode, boolean isRedis, boolean isTable) {
        this.tableName = tableName;
        this.tableCode = tableCode;
        this.isRedis = isRedis;
        this.isTable = isTable;
    }
    /**
     * Returns null when no feature was registered under that name.
     */
    public static CacheTableFeature getTableFeature(String table) {
        return FEATURE_LIST.get(table);
    }    
    public String getTableName() {
        return tableName;
    }

    /**
     * Changing the name after registration does not re-key the registry entry.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isRedis() {
        return isRedis;
    }

    public void setRedis(boolean isRedis) {
        this.isRedis = isRedis;
    }

    public boolean isTable() {
        return isTable;
    }

    public void setTable(boolean isTable) {
        this.isTable = isTable;
    }

    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

}
