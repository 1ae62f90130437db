/*
 * Base checked exception of the cache layer, carrying an integer error code alongside the usual
 * message and cause. Codes are grouped by thousands into common, Redis and HBase ranges. A static
 * table, filled once at class initialization, maps each code to a short text. The
 * code-and-parameter constructors call makeErrorMessage, which combines the category letter from
 * getErrorCategory, the code, the table text and the joined parameters into the Exception message.
 * getErrorCode and getErrorMessage return the stored code and its table text, and subclasses in
 * the package reuse this through the same super constructors.
 */
package priralio.nosqlcache.exceptions;

import java.util.HashMap;

/**
 * Top-level exception of exception hierarchy<br><br>
 * 
 * <b><u>Error Code rule</u></b><br>
 * Category - E<u>RROR-CODE</u><br>
 * COMMON   - <u>1</u>000<br>
 * REDIS    - <u>2</u>000<br>
 * HBASE    - <u>3</u>000<br>
 * 
 *
 */
public class NosqlCacheException extends Exception { 
	private static final long serialVersionUID = 1L;
	
	/**
	 * Base values for the three ranges. Each specific code below is its base plus a small offset,
	 * so dividing by 1000 recovers the range in getErrorCategory, e.g. 2008 / 1000 = 2. The bases
	 * themselves are also keys in the table with generic texts.
	 */
	public static final int	ECODE_COMMON_ERROR	= 1000;
	public static final int	ECODE_REDIS_ERROR	= 2000;
	public static final int	ECODE_HBASE_ERROR	= 3000;
	
	// common error
	public static final int	ECODE_COMMON_QUERY_STRING_IS_NULL 				= ECODE_COMMON_ERROR + 1;
	public static final int	ECODE_COMMON_BINDING_VARIABLE_IS_NOT_VALID 		= ECODE_COMMON_ERROR + 2;
	public static final int	ECODE_COMMON_INVALID_ROWKEYS 					= ECODE_COMMON_ERROR + 3;
	public static final int	ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS 	= ECODE_COMMON_ERROR + 4;
	public static final int	ECODE_COMMON_NO_MAPPED_TABLE 					= ECODE_COMMON_ERROR + 5;
	public static final int	ECODE_COMMON_NOT_INITIALIZED 					= ECODE_COMMON_ERROR + 6;
	public static final int	ECODE_COMMON_NO_RESULTSET 						= ECODE_COMMON_ERROR + 7;
	public static final int	ECODE_COMMON_NO_LONG_RUNNING_QUERY_IN_CONFIG_FILE = ECODE_COMMON_ERROR + 8;
	public static final int	ECODE_COMMON_VERSION_CHECK_ERROR_IN_LONG_RUNNING = ECODE_COMMON_ERROR + 9;
	/**
	 * Codes 1010, 1011 and 1012 all map to the same table text, so only the number in the built
	 * message tells them apart.
	 */
	public static final int	ECODE_COMMON_QUERY_EXECUTION_ERROR 				= ECODE_COMMON_ERROR + 10;
	public static final int	ECODE_COMMON_UPDATE_PRIVATE_INFO_EXECUTION_ERROR = ECODE_COMMON_ERROR + 11;
	public static final int	ECODE_COMMON_DML_ERROR_IN_PRIVATE_INFO 			= ECODE_COMMON_ERROR + 12;
	public static final int ECODE_COMMON_NOSQL_BLOCK						= ECODE_COMMON_ERROR + 13;
	public static final int ECODE_COMMON_NOSQL_UPATE_INFO_IS_NULL 			= ECODE_COMMON_ERROR + 14;
	public static final int ECODE_COMMON_REDIS_SLAVE_SYNC_NUM_IS_NULL 		= ECODE_COMMON_ERROR + 15;
	public static final int ECODE_COMMON_REDIS_SLAVE_SYNC_SERVER_IS_NULL 	= ECODE_COMMON_ERROR + 16;
	/**
	 * The three cast codes 1017, 2021 and 3009 all share the table text "Cast Exception"; the
	 * category letter and number in the message show which layer raised it.
	 */
	public static final int	ECODE_COMMON_CAST_EXCEPTION 					=  ECODE_COMMON_ERROR + 17;
	
	// redis error 	
	public static final int	ECODE_REDIS_CONNECTION_TIME_OUT 				= ECODE_REDIS_ERROR + 1;
	public static final int	ECODE_REDIS_CONNECTION_FAILED 					= ECODE_REDIS_ERROR + 2;
	public static final int	ECODE_REDIS_SLAVE_CONNECTION_TIME_OUT 			= ECODE_REDIS_ERROR + 3;
	public static final int	ECODE_REDIS_SALVE_CONNECTION_FAILED 			= ECODE_REDIS_ERROR + 4;
	public static final int	ECODE_REDIS_MASTER_CONNECTION_TIME_OUT 			= ECODE_REDIS_ERROR + 5;
	public static final int	ECODE_REDIS_MASTER_CONNECTION_FAILED 			= ECODE_REDIS_ERROR + 6;
	public static final int	ECODE_REDIS_NO_CONNECTION 						= ECODE_REDIS_ERROR + 7;
	/**
	 * This code shares its table text with 1003 and 3010, so the letter and number in the built
	 * message distinguish the layer.
	 */
	public static final int	ECODE_REDIS_INVALID_ROWKEYS 					= ECODE_REDIS_ERROR + 8;
	public static final int	ECODE_REDIS_REPLY_CONTEXT_IS_NULL 				= ECODE_REDIS_ERROR + 9;
	public static final int	ECODE_REDIS_CURRENT_VERSION_CHECK_ERROR = ECODE_REDIS_ERROR + 10; 
	public static final int	ECODE_REDIS_SLAVE_SYNC_ERROR 			= ECODE_REDIS_ERROR + 11;
	public static final int ECODE_REDIS_NOT_AVAILIABLE_CURRENT_CONNECTION = ECODE_REDIS_ERROR + 12;
	public static final int ECODE_REDIS_NOT_AVAILIABLE_CURRENT_MASTER 		= ECODE_REDIS_ERROR + 13;
	public static final int ECODE_REDIS_NOT_AVAILIABLE_CURRENT_SLAVE 		= ECODE_REDIS_ERROR + 14;
	public static final int ECODE_REDIS_REDIS_REPLY_IS_NULL 				= ECODE_REDIS_ERROR + 15;
	public static final int ECODE_REDIS_NO_RESULTSET 						= ECODE_REDIS_ERROR + 16;
	public static final int ECODE_REDIS_UPDATE_EXECUTION_ERROR 				= ECODE_REDIS_ERROR + 17;
	public static final int ECODE_REDIS_UPDATE_RESULTSET_ERROR_IN_LONG_QUERY = ECODE_REDIS_ERROR + 18;
	public static final int	ECODE_REDIS_EXECUTION_ERROR_IN_LONG_QUERY 		= ECODE_REDIS_ERROR + 19;
	public static final int	ECODE_REDIS_VERSION_CHECK_ERROR_IN_LONG_RUNNING = ECODE_REDIS_ERROR + 20;
	
	
	public static final int	ECODE_REDIS_CAST_EXCEPTION 				= ECODE_REDIS_ERROR + 21;

	// hbase error
	public static final int	ECODE_HBASE_SOCKET_CONNECTION_FAILED 			= ECODE_HBASE_ERROR + 1;
	public static final int	ECODE_HBASE_IMPLICIT_SOCKET_CLOSE 				= ECODE_HBASE_ERROR + 2;
	public static final int	ECODE_HBASE_IMPLICIT_SOCKET_CLOSE_FAILED 		= ECODE_HBASE_ERROR + 3;
	public static final int	ECODE_HBASE_TO_REMOVE_SHARD_KEY_IN_REGION_BLOCK_FAILED = ECODE_HBASE_ERROR + 4;
	public static final int	ECODE_HBASE_NO_CONNECTION 						= ECODE_HBASE_ERROR + 5;
	public static final int	ECODE_HBASE_REGION_FAILED 						= ECODE_HBASE_ERROR + 6;
	public static final int	ECODE_HBASE_THRIFT_FAILED 						= ECODE_HBASE_ERROR + 7;
	/**
	 * This code is mapped to the same table text as 1004.
	 */
	public static final int	ECODE_HBASE_NO_COMMON_TABLE_VERSION_INFO_IN_PARAMETER 	= ECODE_HBASE_ERROR + 8;
	public static final int	ECODE_HBASE_CAST_EXCEPTION 				= ECODE_HBASE_ERROR + 9;
	public static final int	ECODE_HBASE_INVALID_ROWKEYS 			= ECODE_HBASE_ERROR + 10;

	/**
	 * Lookup table from code to short text, filled by the static block below when the class is
	 * initialized, so it is complete before any constructor runs makeErrorMessage. Keys are boxed
	 * Integers, so lookups with a boxed or autoboxed int match by value. A code that is not in the
	 * table yields null on lookup.
	 */
	public static final HashMap<Integer,String> ERROR_MSG = new HashMap<Integer, String>();
	
	static {
		// common
		ERROR_MSG.put(new Integer(ECODE_COMMON_ERROR), "Common Error");
		// redis
		ERROR_MSG.put(new Integer(ECODE_REDIS_ERROR),  "Redis Error");
		// hbase
		ERROR_MSG.put(new Integer(ECODE_HBASE_ERROR),  "Hbase Error");
		
		//ECODE_COMMON_ERROR
		ERROR_MSG.put(new Integer(ECODE_COMMON_QUERY_STRING_IS_NULL),  "Query string is null.");
		ERROR_MSG.put(new Integer(ECODE_COMMON_BINDING_VARIABLE_IS_NOT_VALID),  "Binding variable isn't valid.");
		ERROR_MSG.put(new Integer(ECODE_COMMON_INVALID_ROWKEYS),  "RowKey varaible isn't valid");
		ERROR_MSG.put(new Integer(ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS),  "VersionUpdateCheckKey varaible isn't valid.");
		ERROR_MSG.put(new Integer(ECODE_COMMON_NO_MAPPED_TABLE),  "There is no mapped table code in configuration.");
		ERROR_MSG.put(new Integer(ECODE_COMMON_NOT_INITIALIZED),  "Initialize Error");
		ERROR_MSG.put(new Integer(ECODE_COMMON_NO_RESULTSET),  "There is no SQL");
		ERROR_MSG.put(new Integer(ECODE_COMMON_NO_LONG_RUNNING_QUERY_IN_CONFIG_FILE),  "There is no long-running query in configuration");
		ERROR_MSG.put(new Integer(ECODE_COMMON_VERSION_CHECK_ERROR_IN_LONG_RUNNING),  "It's failed to check versions during long running query execution.");
		ERROR_MSG.put(new Integer(ECODE_COMMON_QUERY_EXECUTION_ERROR),  "oracle query error");
		ERROR_MSG.put(new Integer(ECODE_COMMON_UPDATE_PRIVATE_INFO_EXECUTION_ERROR),  "oracle query error");
		ERROR_MSG.put(new Integer(ECODE_COMMON_DML_ERROR_IN_PRIVATE_INFO),  "oracle query error");
		ERROR_MSG.put(new Integer(ECODE_COMMON_NOSQL_BLOCK),  "Blocking is set. No operation can be pass through the cache layer.");
		ERROR_MSG.put(new Integer(ECODE_COMMON_NOSQL_UPATE_INFO_IS_NULL), "There is no data related with current update query.");
		ERROR_MSG.put(new Integer(ECODE_COMMON_REDIS_SLAVE_SYNC_NUM_IS_NULL),  "redis slave sync num variable is null" );
		ERROR_MSG.put(new Integer(ECODE_COMMON_REDIS_SLAVE_SYNC_SERVER_IS_NULL),  "redis slave sync nosync_arr variable is null" );
		ERROR_MSG.put(new Integer(ECODE_COMMON_CAST_EXCEPTION),  "Cast Exception" );
		
		// ECODE_REDIS_ERROR
		ERROR_MSG.put(new Integer(ECODE_REDIS_CONNECTION_TIME_OUT),  "Redis connection timeout");
		ERROR_MSG.put(new Integer(ECODE_REDIS_CONNECTION_FAILED),  "Redis connection failed");
		ERROR_MSG.put(new Integer(ECODE_REDIS_SLAVE_CONNECTION_TIME_OUT),  "Redis slave connection timeout");
		ERROR_MSG.put(new Integer(ECODE_REDIS_SALVE_CONNECTION_FAILED),  "Redis slave connection failed");
		ERROR_MSG.put(new Integer(ECODE_REDIS_MASTER_CONNECTION_TIME_OUT),  "Redis master connection timeout");
		ERROR_MSG.put(new Integer(ECODE_REDIS_MASTER_CONNECTION_FAILED),  "Redis master connection failed");
		ERROR_MSG.put(new Integer(ECODE_REDIS_NO_CONNECTION),  "There is no redis connection");
		ERROR_MSG.put(new Integer(ECODE_REDIS_INVALID_ROWKEYS),  "RowKey varaible isn't valid");
		ERROR_MSG.put(new Integer(ECODE_REDIS_REPLY_CONTEXT_IS_NULL),  "redis info context is NULL");
		ERROR_MSG.put(new Integer(ECODE_REDIS_CURRENT_VERSION_CHECK_ERROR), "The current version check error.");
		ERROR_MSG.put(new Integer(ECODE_REDIS_SLAVE_SYNC_ERROR), "Slave sync error.");
		ERROR_MSG.put(new Integer(ECODE_REDIS_NOT_AVAILIABLE_CURRENT_CONNECTION), "Redis connection socket is invalid");
		ERROR_MSG.put(new Integer(ECODE_REDIS_NOT_AVAILIABLE_CURRENT_MASTER),  "Redis master connection is invalid");
		ERROR_MSG.put(new Integer(ECODE_REDIS_NOT_AVAILIABLE_CURRENT_SLAVE),  "Redis slave connection is invalid");
		ERROR_MSG.put(new Integer(ECODE_REDIS_REDIS_REPLY_IS_NULL),  "Redis reply is null");
		ERROR_MSG.put(new Integer(ECODE_REDIS_NO_RESULTSET),  "There is no redis resultset");
		ERROR_MSG.put(new Integer(ECODE_REDIS_UPDATE_EXECUTION_ERROR),  "To update resultset into redis failed." );
		ERROR_MSG.put(new Integer(ECODE_REDIS_UPDATE_RESULTSET_ERROR_IN_LONG_QUERY),  "To update resultset into redis failed in long-running query" );
		ERROR_MSG.put(new Integer(ECODE_REDIS_EXECUTION_ERROR_IN_LONG_QUERY),  "Troubles in long-running processing.");
		ERROR_MSG.put(new Integer(ECODE_REDIS_VERSION_CHECK_ERROR_IN_LONG_RUNNING),  "To check versions failed in long-running processing.");
		ERROR_MSG.put(new Integer(ECODE_REDIS_CAST_EXCEPTION),  "Cast Exception" );
		
		// ECODE_HBASE_ERROR
		ERROR_MSG.put(new Integer(ECODE_HBASE_SOCKET_CONNECTION_FAILED),  "To connection with hbase failed.");
		ERROR_MSG.put(new Integer(ECODE_HBASE_IMPLICIT_SOCKET_CLOSE),  "To try to disconnect with hbase" );
		ERROR_MSG.put(new Integer(ECODE_HBASE_IMPLICIT_SOCKET_CLOSE_FAILED),  "To disconnect hbase connection failed.");
		ERROR_MSG.put(new Integer(ECODE_HBASE_TO_REMOVE_SHARD_KEY_IN_REGION_BLOCK_FAILED),  "To remove shard key in region blocking list failed.");
		ERROR_MSG.put(new Integer(ECODE_HBASE_NO_CONNECTION),  "There is no connection with hbase server." );
		ERROR_MSG.put(new Integer(ECODE_HBASE_REGION_FAILED),  "Region node failed.");
		ERROR_MSG.put(new Integer(ECODE_HBASE_THRIFT_FAILED),  "Thrift failed.");
		ERROR_MSG.put(new Integer(ECODE_HBASE_NO_COMMON_TABLE_VERSION_INFO_IN_PARAMETER),  "VersionUpdateCheckKey varaible isn't valid.");
		ERROR_MSG.put(new Integer(ECODE_HBASE_CAST_EXCEPTION),  "Cast Exception" );
		ERROR_MSG.put(new Integer(ECODE_HBASE_INVALID_ROWKEYS),  "RowKey varaible isn't valid");
		
	}
	
	/**
	 * Maps a code to its category letter by integer division by 1000: 1xxx gives C, 2xxx gives R,
	 * 3xxx gives H. Any other quotient, such as 0 for 999, -1 for -1500 or 4 for 4000, falls back
	 * to C, so the result is always one of the three letters.
	 */
	protected static String getErrorCategory(int errorCode) {
		switch(errorCode / 1000) {
			case 1: 
				return "C";
			case 2:
				return "R";
			case 3:
				return "H";
			default:	
				return "C";
		}
	}
	
	
	protected static String makeErrorMessage(int errorCode, String... relatedParameters ) {
		StringBuffer msg  = new StringBuffer();
		StringBuffer cause = new StringBuffer();
		// Each parameter is prefixed with a comma, so the buffer starts with one extra comma that
		// substring(1) drops below. A null parameter is appended as the text null, while a null
		// array makes this loop throw NullPointerException.
		for(String parameter: relatedParameters ) {
			cause.append(",").append(parameter);
		}

		// Example: code 2008 with parameters a and b gives [R-2008][RowKey varaible isn't
		// valid][a,b]. For a code that is not in the table, such as 1999, the middle part reads
		// [null].
		msg.append("[").append(getErrorCategory(errorCode)).append("-").append(errorCode).append("]");	
		msg.append("[").append(ERROR_MSG.get(new Integer(errorCode))).append("]");
		// A length above 1 means at least one non-empty parameter or several parameters. With no
		// parameters, or a single empty string (the buffer then holds only the comma), the third
		// bracket is left out; two empty strings give [,].
		if(cause.length() > 1) {
			msg.append("[").append(cause.substring(1)).append("]");
		}
		return msg.toString();
	}	

	
	/**
	 * These two constructors leave errorCode at its default of 1000, so getErrorMessage returns
	 * "Common Error". The message is either null or the given text, never the formatted form.
	 */
	public NosqlCacheException() {}
	public NosqlCacheException(String msg){
		super(msg);
	}
	
	/**
	 * Package-private, so subclasses in this package can set it directly. The initializer runs
	 * after the superclass constructor and before each constructor body, so constructors that
	 * assign the field overwrite the 1000 default.
	 */
	int errorCode = ECODE_COMMON_ERROR;

	/**
	 * Sets only the code, so no message is built and getMessage returns null. A call with just an
	 * int binds here rather than to the varargs constructor below, because Java prefers
	 * non-varargs overloads. Pass at least one String to get the formatted message.
	 */
	public NosqlCacheException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}	
	
	/**
	 * Looks up the text for the stored code independently of the message passed to Exception, so
	 * it works even for exceptions built without a formatted message. It returns null for an
	 * unmapped code.
	 */
	public String getErrorMessage() {
		return ERROR_MSG.get(new Integer(errorCode));
	}
		
	/**
	 * The message is built from the code before the super call completes, and the same code is
	 * then stored, so getMessage and getErrorCode agree.
	 */
	public NosqlCacheException(int errorCode, String... relatedParameters) { 
		super(makeErrorMessage(errorCode, relatedParameters));
		
		this.errorCode = errorCode;
	}
	
	/**
	 * Behaves like the constructor above, but also records throwable as the cause, which getCause
	 * and stack traces report.
	 */
	public NosqlCacheException(Throwable throwable, int errorCode, String... relatedParameters) {
		super(makeErrorMessage(errorCode, relatedParameters ), throwable);
		
		this.errorCode = errorCode;
	}
}
