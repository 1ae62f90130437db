/*
 * Subclass of NosqlCacheException for cast failures; it declares codes 1017, 2021 and 3009 and
 * passes the code, parameters and optional cause to the parent constructors.
 */
package priralio.nosqlcache.exceptions;

import java.util.HashMap;

public class DataCorruptionException extends NosqlCacheException {

	public static final int	ECODE_COMMON_CAST_EXCEPTION 			=  ECODE_COMMON_ERROR + 17;

	public static final int	ECODE_REDIS_CAST_EXCEPTION 				= ECODE_REDIS_ERROR + 21;

	public static final int	ECODE_HBASE_CAST_EXCEPTION 				= ECODE_HBASE_ERROR + 9;
	
	/**
	 * This map hides the parent's table and nothing here fills it; message text still comes from
	 * the parent's table, because the parent's makeErrorMessage reads that one.
	 */
	public static final HashMap<Integer,String> ERROR_MSG = new HashMap<Integer, String>();
	
	public DataCorruptionException(Throwable throwable,int errorCode, String... relatedParameters) {
		super(throwable,errorCode,relatedParameters);
		this.errorCode = errorCode;
	}
	public DataCorruptionException(int errorCode, String... relatedParameters) {
		super(errorCode,relatedParameters);
		this.errorCode = errorCode;
	}
}
