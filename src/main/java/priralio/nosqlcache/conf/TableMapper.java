package priralio.nosqlcache.conf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;

/**
 * 테이블명과 테이블 코드를 매핑한 클래스
 */
public class TableMapper {
	private static ConcurrentMap<String, TableCode> mMap = new ConcurrentHashMap<String, TableCode>();

	/**
	 * 테이블명으로 TableCode를 조회함
	 * @param tableName String key 테이블명
	 * @return TableCode 테이블코드
	 * @throws NosqlCacheException 유효하지 않은 테이블명일경우 예외발생
	 */
	public static TableCode getTableCode(String tableName) throws NosqlCacheException {
		// A null tableName throws NullPointerException from the map. Entries are never removed in
		// this class.
		if (mMap.containsKey(tableName)) {
			return mMap.get(tableName);
		}

		TableCode tableCode = Configuration.getInstance().getTableCode(tableName);
		if (null != tableCode) {
			// Unknown names are not cached and are looked up again on every call.
			mMap.putIfAbsent(tableName, tableCode);
			return tableCode;
		}

		throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_NO_MAPPED_TABLE, new String[]{"Table Name(" + tableName + ")"});
	}
}
