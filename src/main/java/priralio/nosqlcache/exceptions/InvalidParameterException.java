/*
 * Subclass of NosqlCacheException for rejected input that redeclares several common, Redis and
 * HBase codes with the parent's values. It overrides the two accessors with the same lookups the
 * parent performs.
 */
package priralio.nosqlcache.exceptions;

public class InvalidParameterException extends NosqlCacheException { 
	private static final long serialVersionUID = 1L;
	
	/**
	 * These two are written as literals but equal ECODE_COMMON_ERROR + 1 and + 2, the parent's
	 * values for the same names.
	 */
	public static final int	ECODE_COMMON_QUERY_STRING_IS_NULL 				= 1001;
	public static final int	ECODE_COMMON_BINDING_VARIABLE_IS_NOT_VALID 		= 1002;
	public static final int	ECODE_COMMON_INVALID_ROWKEYS 					=  ECODE_COMMON_ERROR + 3;
	public static final int	ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS 	=  ECODE_COMMON_ERROR + 4;
	public static final int	ECODE_COMMON_NO_MAPPED_TABLE 					=  ECODE_COMMON_ERROR + 5;
	public static final int	ECODE_COMMON_NOT_INITIALIZED 					=  ECODE_COMMON_ERROR + 6;
	
	public static final int	ECODE_REDIS_INVALID_ROWKEYS 					= ECODE_REDIS_ERROR + 8;
	
	public static final int	ECODE_HBASE_NO_COMMON_TABLE_VERSION_INFO_IN_PARAMETER 	= ECODE_HBASE_ERROR + 8;
	public static final int	ECODE_HBASE_INVALID_ROWKEYS 							= ECODE_HBASE_ERROR + 10;
	
	/**
	 * A call with a lone int binds here rather than to the varargs constructor, so no message is
	 * formatted and getMessage returns null.
	 */
	public InvalidParameterException(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}	
	
	@Override
	public String getErrorMessage() {
		// ERROR_MSG here resolves to the parent's table, and errorCode autoboxes to an Integer
		// key, so the lookup matches by value.
		return ERROR_MSG.get(errorCode);
	}
	
	public InvalidParameterException(Throwable throwable, int errorCode, String... relatedParameters) {
		super(throwable, errorCode, relatedParameters);
	}
	public InvalidParameterException(int errorCode, String... relatedParameters) {
		super(errorCode, relatedParameters);
	}
}
