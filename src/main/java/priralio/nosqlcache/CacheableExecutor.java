/*
 * Runs with a parameter list, returning a typed list and its element class.
 */
package priralio.nosqlcache;

import java.sql.SQLException;
import java.util.List;

public interface CacheableExecutor<T> {
    public List<T> execute(List<Object> parameters) throws SQLException;

    public Class<T> getReturnType();
}
