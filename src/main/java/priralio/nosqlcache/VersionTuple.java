/*
 * Identifies one version counter: a table code, the key values selecting a row of that table, and
 * the version number read or to be written. For personal tables, the first key value is SA_ID and
 * the key goes to HBase, with the shard taken from SA_ID's last two characters. Other tables use a
 * Redis key built from all the values. hasSameIdentifier compares table and keys only, while
 * equals also compares the version number.
 */
package priralio.nosqlcache;

import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.conf.TableCode;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.HashKeyUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class VersionTuple {
	final static Logger gLogger = CLogger.getLogger(VersionTuple.class);
     /**
      * -1 marks a version that has not been set, and clear restores it.
      */
     public static long UNAUTHROIZED_VALUE = -1L;
     TableCode tableCode;
     List<String> versionRowKeyList = new ArrayList<String>();
     long versionNumber = UNAUTHROIZED_VALUE;


     public VersionTuple() {

     }


     public VersionTuple(TableCode tableCode_, String rowKey_) {
          tableCode = tableCode_;
          addVersionRowKey(rowKey_);
     }


     public VersionTuple(TableCode tableCode_, String[] rowKeys) {
          tableCode = tableCode_;
          addVersionRowKey(rowKeys);
     }


     public void addVersionRowKey(String rowKey) {
          versionRowKeyList.add(rowKey);
     }


     public void addVersionRowKey(String[] rowKeys) {
          if(rowKeys == null || rowKeys.length < 1) {
               return ;
          }

          for(String rowKey : rowKeys) {
               // Null entries are skipped here, whereas the single-key overload adds null as-is.
               if(null != rowKey) {
                    versionRowKeyList.add(rowKey);
               }
          }
     }


     public void clear() {
          tableCode = null;
          versionRowKeyList.clear();
          versionNumber = UNAUTHROIZED_VALUE;
     }


     public List<String> getVersionRowKeys() {
          return versionRowKeyList;
     }


     public String getTableName() {
          return tableCode == null ? null : tableCode.getTableName();
     }


     public String getTableCode() {
          return tableCode == null ? null : tableCode.getCode();
     }


     public long getVersionNumber() {
          return versionNumber;
     }


     public void setVersionNumber(long versionNumber_) {
          this.versionNumber = versionNumber_;
     }


     /**
      * Needs a table code. With none set, as after the no-arg constructor or clear, this call
      * throws a NullPointerException, and so do the key and shard getters.
      */
     public boolean isRedisTable() {
          return !tableCode.isPersonalTable();
     }


     public boolean hasSameIdentifier(VersionTuple tuple) {
          // Tables must match by non-null name and key lists by size; the keys are then compared
          // position by position with null-safe equality. For example, [S1, X] and [S1, Y] on the
          // same table differ at position 1.
          boolean hasSameKey = (tuple != null && tuple.getTableName() != null && getTableName() != null
                         && tuple.getTableName().equals(getTableName()))
                         && ((tuple.getVersionRowKeys() == null && getVersionRowKeys() == null)
                                        || (tuple.getVersionRowKeys() != null && getVersionRowKeys() != null && tuple.getVersionRowKeys().size() == getVersionRowKeys().size()));

          for (int pos = 0; hasSameKey && tuple.getVersionRowKeys() != null && pos < tuple.getVersionRowKeys().size(); pos++) {
               hasSameKey = StringUtils.equals(getVersionRowKeys().get(pos), tuple.getVersionRowKeys().get(pos));
          }

          return hasSameKey;
     }


     public String getHbaseVersionKey() throws NosqlCacheException {
          if(isRedisTable()) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS, new String[]{"This table[" + tableCode.getTableName() + "] is common table. It shouldn't be used in hbase."});
          }
          else if(this.versionRowKeyList == null || this.versionRowKeyList.size() < 1) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS, new String [] {"SA_ID is not set. It's mandatory field."});
          }

          // The first value is SA_ID and the rest are extra conditions: for ["S001", "A"], the key
          // gets SA_ID "S001" and conditions ["A"].
          final String saId = this.versionRowKeyList.get(0);
          return HashKeyUtil.getHbaseVersionKey(saId, tableCode.getCode(), versionRowKeyList.subList(1, versionRowKeyList.size()));
     }


     public String getRedisVersionKey() throws NosqlCacheException {
          if(!isRedisTable()) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS, new String[]{"This table[" + tableCode.getTableName() + "] is personal table. It shouldn't be used in redis."});
          }

          // Every key value goes into the Redis key, with no SA_ID split.
          return HashKeyUtil.getRedisVersionKey(tableCode.getCode(), versionRowKeyList.subList(0, versionRowKeyList.size()));
     }


     public String getShardKey() throws NosqlCacheException {

          if(isRedisTable()) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS, new String[]{"This table[" + tableCode.getTableName() + "] is common table. It shouldn't be used in hbase."});
          }

          String saId = null;
          if(null != this.versionRowKeyList && 0 < this.versionRowKeyList.size()) {
               saId = this.versionRowKeyList.get(0);
          }
          if(saId == null || saId.length() < 2) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS, new String [] {"The length of SA_ID[" + saId + "] should be greater than 2."});
          }

          // Uses the same last-two-character rule as RowKeyList.getShardKey, applied to the first
          // key value.
          return saId.substring(saId.length() - 2);
     }


     public boolean equals(Object obj) {
          if (obj instanceof VersionTuple) {
               VersionTuple tuple = (VersionTuple) obj;
               return (hasSameIdentifier(tuple) && getVersionNumber() == tuple.getVersionNumber());
          }
          // Other types fall back to identity.
          return super.equals(obj);
     }


     /**
      * Built from what equals compares, so equal tuples hash alike.
      */
     public int hashCode() {
          // The cast keeps the low 32 bits of the version. For example, version 5 with a list hash
          // of 10 gives 10 * 31 + 5 = 315.
          return versionRowKeyList.hashCode() * 31 + (int) versionNumber;
     }


     public String toString() {
		// Prefixes the current thread's name and id so lines logged from different threads can be
		// told apart.
		String threadName = Thread.currentThread().getName();
		long threadId = Thread.currentThread().getId();
     	StringBuffer sb = new StringBuffer();
     	sb.append("[").append(threadName).append(":").append(threadId).append("] ").append("Table:[").append(this.getTableName()).append("]:Code:[").append(this.getTableCode()).append("]:");
     	if(this.versionRowKeyList != null && this.versionRowKeyList.size() > 0) {
     		sb.append(":RowKey:[");
     		int cnt = 0;
     		for(String rowKey : this.versionRowKeyList) {
     			if(cnt != 0) {
     				sb.append(",");
     			}
     			sb.append(rowKey); cnt ++;
     		}

     		sb.append("]:");
     	}

     	// Key-building errors, including a missing table code or SA_ID, are swallowed so the rest
     	// of the string is still produced.
     	try {
     		if(!isRedisTable()) {
     			sb.append("HBaseKey:[").append(this.getHbaseVersionKey()).append("]:");
     		}
     		else {
         		sb.append("RedisKey:[").append(this.getRedisVersionKey()).append("]:");
     		}
     	}
     	catch(Exception e) {
     	}
     	sb.append(":Version:[").append(this.getVersionNumber()).append("]\n");

     	return sb.toString();
     }
}
