/*
 * Contract for a DAO operation that performs an insert, update or delete.
 */
package priralio.nosqlcache;

import java.sql.SQLException;
import java.util.List;

/**
 * 
 * DAO(implemented interface)가 insert/update/delete 발생시킵니다.
 *
 */
public interface VersionUpdateExcutor {
    int execute(List<Object> parameterList) throws SQLException;
}
