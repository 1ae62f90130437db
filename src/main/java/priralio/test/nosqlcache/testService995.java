/*
 * Runs one customer lookup through NosqlResultCache. doService gathers the sa id and MAC bind
 * values, a row key made from the query id and both values, and a version-check key on
 * PT_VO_CUSTOM_ID with the sa id. It hands these to the cache along with an executor that runs the
 * SQL on a JDBC connection when the cache calls it. Each result row becomes a value object holding
 * two boolean flags.
 */
package priralio.test.nosqlcache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.CacheableExecutor;
import priralio.nosqlcache.NosqlResultCache;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;

public class testService995 {
	static String SQL_ID = "lgvod995_001_20140703_0001";
	/**
	 * setString binds these two placeholders by position, so the parameters must come as sa id
	 * first, then MAC.
	 */
	static String SQL_995_QUERY = 
		  "SELECT case when test_sbc = 'Y' then test_sbc else 'N' end, case when test_sbc = 'Y' then 'T' else 'V' end " + "\n" +
		  "  FROM PT_VO_CUSTOM_ID        " + "\n" +
		  " WHERE sa_id = :c_sa_id       " + "\n" +
		  "   AND mac_addr = :c_stb_mac  ";
	
	class CustomerUseVO {
		String saId;
		String macId;
		boolean isTestSBC;
		boolean isTestVN;
	}
	
	class ServiceExecutor implements CacheableExecutor<CustomerUseVO> {
		Connection conn = null;
		
		public ServiceExecutor(Connection conn) {
			this.conn = conn;
		}
		
		/**
		 * Turns the bind list into an array in its given order, which must match the placeholders.
		 */
		public List<CustomerUseVO> execute(List<Object> parameters) throws SQLException {
			return getCustomerList(conn, parameters.toArray());
		}
		
		public Class<CustomerUseVO> getReturnType() {
			return CustomerUseVO.class;
		}
	}
	
	public List<CustomerUseVO> getCustomerList(Connection conn, Object[] parameters) throws SQLException {
		PreparedStatement stmt = null;			
		ResultSet rs = null;
		List<CustomerUseVO> list = new ArrayList<CustomerUseVO>();
		
		try {
			stmt = conn.prepareStatement(SQL_995_QUERY);
			stmt.setString(1, (String)parameters[0]);
			stmt.setString(2, (String)parameters[1]);
			rs = stmt.executeQuery();
			while( rs.next()) {
				CustomerUseVO vo = new CustomerUseVO();
				// The first column is 'Y' only when test_sbc is 'Y', otherwise 'N'.
				vo.isTestSBC = rs.getString(1).equals("Y");
				// The second column is 'T' for a test customer and 'V' otherwise.
				vo.isTestVN = rs.getString(2).equals("T");
				list.add(vo);
			}
		} finally {
			if (rs != null) 	rs.close();
			if (stmt != null)	stmt.close();
		}
		return list;
	}
	
	/**
	 * Returns false when the query or the cache throws, true otherwise.
	 */
	public boolean doService(String saId, String macId) {
		List<CustomerUseVO> list = null;
		Connection conn = null;
		boolean isSuccess = true;
		NosqlResultCache cache = new NosqlResultCache();
		List<Object> binds = new ArrayList<Object>();
		RowKeyList rowKeys = new RowKeyList();

		try {
			conn = getConnection();
			
			binds.add(saId);
			binds.add(macId);
			
			rowKeys.addRowKeys(SQL_ID, saId, macId);
			
			list = cache.getCachedResult(
				new ServiceExecutor(conn),
				binds,
				rowKeys,
				new VersionUpdateCheckKey("PT_VO_CUSTOM_ID", saId)
			);
			
			if (list.size() > 0) {
			}
		} catch (SQLException sqle) {
			isSuccess = false;
		} catch (NosqlCacheException e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			// A failure closing the connection is ignored and does not change the returned status.
			if (conn != null) {
				try { conn.close(); } catch (SQLException sqle) { }
			}
		}
		return isSuccess;
	}
	
	
	public Connection getConnection() {
		return null;
	}
}
