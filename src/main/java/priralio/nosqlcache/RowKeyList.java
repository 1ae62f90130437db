/*
 * Holds the parts of a cache row key for one query: the SQL ID, bind conditions, SA_ID and
 * STB_MAC, plus a flag choosing the Redis or HBase key layout. NosqlResultCache sets the flag and
 * calls checkRowKeyValidation, then getResultKey turns the fields into the key string through
 * HashKeyUtil.
 */
package priralio.nosqlcache;

import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.HashKeyUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * rowKey에 필요한 키 정보들을 갖고 있는 클래스
 *
 */
public class RowKeyList {
	static final Logger gLogger = CLogger.getLogger(RowKeyList.class);
     List<String> conditions = null;
     String sqlId = null;
     String saId = null;
     String stbMac = null;
     /**
      * Defaults to the Redis layout, and clear does not reset it.
      */
     boolean isRedisKey = true;


     public RowKeyList() {
          conditions = new ArrayList<String>();
     }


     public RowKeyList(String ...rowKey) {
          // this() runs first so the list exists before keys are appended.
          this();
          addRowKeys(rowKey);
     }


     /**
      * Used for making RowKey
      * @param rowKey
      */
     public void addRowKeys(String ...rowKey) {
          // Appends in argument order, null elements included.
          for(String arg : rowKey) {
               conditions.add(arg);
          }
     }

     public void add(String rowkey) {
    	 conditions.add(rowkey);
	}

     /**
      * Returns the live list, so changes made through it alter the resulting key.
      */
     public List<String> getConiditions() {
          return conditions;
     }



     public void clear() {
          conditions.clear();
          sqlId = null;
          saId = null;
          stbMac = null;
     }


     public String getSqlId() {
          return sqlId;
     }


     public void setSqlId(String sqlId) {
          this.sqlId = sqlId;
     }


     public String getSaId() {
          return saId;
     }


     public void setSaId(String saId) {
          this.saId = saId;
     }

     public String getShardKey() throws NosqlCacheException {
          if(saId == null) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_ROWKEYS, new String[]{"SA_ID is null."});
          }
          if(saId.length() < 2) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_ROWKEYS, new String [] {"SA_ID size is too small.(" + saId.length() + ")"});
          }

          // Takes the last two characters of SA_ID; for example, "S0012345" gives "45".
          return saId.substring(saId.length() - 2);
     }


     public String getStbMac() {
          return stbMac;
     }


     public void setStbMac(String stbMac) {
          this.stbMac = stbMac;
     }


     public void setRedisKey(boolean isRedis) {
          isRedisKey = isRedis;
     }

     public boolean isRedisKey() {
          return isRedisKey;
     }


     public String getResultKey() {
          if(isRedisKey) {
               // Redis keys use only the SQL ID and conditions, while HBase keys also take SA_ID
               // and STB_MAC.
               return HashKeyUtil.getRedisResultKey(sqlId, conditions);
          }
          else {
               return HashKeyUtil.getHbaseResultKey(sqlId, saId, stbMac, conditions);
          }

     }


     public void checkRowKeyValidation() throws InvalidParameterException {
     	if(StringUtils.isBlank(getSqlId())) {
               throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_ROWKEYS, new String[]{"SQL_ID is null."});
     	}

     	// split drops trailing empty tokens. "A_B_C_D" gives 4 and passes, whereas "A_B_C_" gives
     	// 3 and "A_B_C_D_E" gives 5, and both fail.
     	String [] ary = getSqlId().split("_");
     	int length = ary.length;
     	if(4 != length) {
     		throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_ROWKEYS, new String[]{"SQL_ID Underbar Token count must be 4, current is " + length});
     	}

     	// Both fields feed the HBase result key, so they are required only for that layout.
     	if(!this.isRedisKey) {
	     	if(StringUtils.isBlank(getSaId())) {
	          	throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_ROWKEYS, new String[]{"SA_ID is null."});
	     	}
	     	if(StringUtils.isBlank(getStbMac())) {
	          	throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_ROWKEYS, new String[]{"STB_MAC is null."});
	     	}
     	}
     }


     public String toString() {
          StringBuffer sb = new StringBuffer();
          // Builds the key on every call, so it reflects the current flag and fields.
          sb.append("REDIS:[").append(isRedisKey).append("]:ROW_KEY:[").append(this.getResultKey()).append("]");

          return sb.toString();
     }

}
