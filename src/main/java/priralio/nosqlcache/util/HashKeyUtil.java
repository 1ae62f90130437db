/*
 * Builds string cache keys by joining parts with "^". Redis keys begin with a marker, D for
 * results and V for versions. HBase keys begin with the last two characters of saId. The list and
 * varargs forms of each version key produce identical text.
 */
package priralio.nosqlcache.util;

import java.util.List;

public class HashKeyUtil {
	public static final String KEY_DELIMETER = "^";
	public static final String REDIS_RESULT_CACHE_HEAD_MARKER = "D";
	public static final String REDIS_VERSION_CACHE_HEAD_MARKER = "V";
	/*
	 * D^SqlId^A^B^C
	 */
	public static String getRedisResultKey(String sqlId, List<String> conditions) {
		StringBuffer resultKey = new StringBuffer();
		resultKey.append(REDIS_RESULT_CACHE_HEAD_MARKER).append(KEY_DELIMETER);
		resultKey.append(sqlId);
		// Example: sqlId "q1" with conditions [A, B] gives "D^q1^A^B"; an empty list gives "D^q1".
		for (String key : conditions) {
			resultKey.append(KEY_DELIMETER).append(key);
		}
		return resultKey.toString();
	}
	
	/*
	 * V^tableCode^key
	 */
	public static String getRedisVersionKey(String tableCode, String... rowIds) {
		StringBuffer versionKey = new StringBuffer();
		versionKey.append(REDIS_VERSION_CACHE_HEAD_MARKER).append(KEY_DELIMETER);
		versionKey.append(tableCode);
		// Example: ("T1", "r1", "r2") gives "V^T1^r1^r2"; no row ids gives "V^T1".
		for (String key : rowIds) {
			versionKey.append(KEY_DELIMETER).append(key);
		}
		return versionKey.toString();
	}
	
	/*
	 * V^tableCode^key
	 */
	public static String getRedisVersionKey(String tableCode, List<String> rowIds) {
		StringBuffer versionKey = new StringBuffer();
		versionKey.append(REDIS_VERSION_CACHE_HEAD_MARKER).append(KEY_DELIMETER);
		versionKey.append(tableCode);
		for (String key : rowIds) {
			versionKey.append(KEY_DELIMETER).append(key);
		}
		return versionKey.toString();
	}
	
	/*
	 * tableCode^key
	 */
	@Deprecated
	public static String getRedisVersionKeyInCvField(String tableCode, String... rowIds) {
		// Same text as getRedisVersionKey, but without the leading V^ marker.
		StringBuffer versionKey = new StringBuffer();
		versionKey.append(tableCode);
		for (String key : rowIds) {
			versionKey.append(KEY_DELIMETER).append(key);
		}
		return versionKey.toString();
	}
	
	/*
	 * SA아이디 마지막 2자리^sqlId^SA아이디^stb Mac값^key
	 */
	public static String getHbaseResultKey(String sqlId, String saId, String stbMac, List<String> conditions) {
		StringBuffer resultKey = new StringBuffer();
		// saId must have at least two characters, or substring throws
		// StringIndexOutOfBoundsException. Example: saId "AB1234", sqlId "q1", stbMac "m1" and
		// conditions [A] give "34^q1^AB1234^m1^A".
		String shardKey = saId.substring(saId.length()-2);
		resultKey.append(shardKey).append(KEY_DELIMETER)
						.append(sqlId).append(KEY_DELIMETER)
						.append(saId).append(KEY_DELIMETER)
						.append(stbMac);
		for (String key : conditions) {
			resultKey.append(KEY_DELIMETER).append(key);
		}
		return resultKey.toString();
	}
	
	/*
	 * SA아이디 마지막 2자리^SA아이디^key^tableCode
	 */
	public static String getHbaseVersionKey(String saId, String tableCode, String... rowIds ) {
		StringBuffer versionKey = new StringBuffer();
		String shardKey = saId.substring(saId.length()-2);
		versionKey.append(shardKey).append(KEY_DELIMETER).append(saId);
		
		for (String key : rowIds) {
			versionKey.append(KEY_DELIMETER).append(key);
		}
		// tableCode goes last, after the row ids, unlike the Redis form. Example: ("AB1234", "T1",
		// "r1") gives "34^AB1234^r1^T1".
		versionKey.append(KEY_DELIMETER).append(tableCode);
		return versionKey.toString();
	}
	
	/*
	 * SA아이디 마지막 2자리^SA아이디^key^tableCode
	 */
	public static String getHbaseVersionKey(String saId, String tableCode, List<String> rowIds) {
		StringBuffer versionKey = new StringBuffer();
		// Same layout and the same two-character requirement on saId as the varargs overload.
		String shardKey = saId.substring(saId.length()-2);
		versionKey.append(shardKey).append(KEY_DELIMETER).append(saId);
		for (String key : rowIds) {
			versionKey.append(KEY_DELIMETER).append(key);
		}
		versionKey.append(KEY_DELIMETER).append(tableCode);
		return versionKey.toString();
	}
}
