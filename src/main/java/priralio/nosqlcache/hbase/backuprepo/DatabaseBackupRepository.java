/*
 * Records version keys whose write failed in a relational table, so that they can later be stored,
 * counted and removed. Each public method opens its own connection and prepares one statement. It
 * then walks the tuple list chosen by hasPersonalTable (HBase tuples when true, Redis tuples
 * otherwise), skips tuples flagged as Redis tables, binds the matching key and commits before
 * closing. The static block loads the JDBC driver class and replaces the insert text with a
 * configured one. The count and delete methods log failures and return, while the insert method
 * logs and rethrows.
 */
package priralio.nosqlcache.hbase.backuprepo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.BackupRepository;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public class DatabaseBackupRepository extends BackupRepository
{
    static final Logger gLogger = CLogger.getLogger(DatabaseBackupRepository.class);

    /**
     * Default insert text, overwritten in the static initializer before any call. It stays in use
     * only when reading the configured statement throws; its single placeholder receives the key.
     */
    private static String INSERT_QUERY = "insert into NOSQL.TB_NOSQL_HDTV_HBASE_CVER_WFAIL values ( ?, 'N' , sysdate , 'VTS', sysdate , 'VTS', TO_CHAR(SYSDATE, 'DY', 'NLS_DATE_LANGUAGE=ENGLISH') )";
    private static final String SELECT_COUNT_QUERY = "SELECT COUNT(*) FROM NOSQL.TB_NOSQL_HDTV_HBASE_CVER_WFAIL WHERE FAILED_WRITE = ?";
    private static final String DELETE_QUERY = "DELETE FROM NOSQL.TB_NOSQL_HDTV_HBASE_CVER_WFAIL WHERE FAILED_WRITE = ?";

    static
    {
        // Static initializers run in textual order, so this runs after the query fields above are
        // set and its assignment to INSERT_QUERY wins.
        initialDatabaseDriver();
    }

    /**
     * Has no initializer, so declaring it after the static block does not reset the true set
     * there; it stays false if loading fails.
     */
    static boolean isSuccessDriverLoaded;
    
    /**
     * Failures are only logged, so a missing driver surfaces later as an SQLException from
     * getConnection in whichever method runs.
     */
    private static void initialDatabaseDriver()
    {
        try
        {
            INSERT_QUERY = Configuration.getInstance().getNosqlQueueString();
            
            Class.forName(Configuration.getInstance().getDatabaseDriver());
            isSuccessDriverLoaded = true;
        }
        catch(Exception e)
        {
            gLogger.error("Intialize Error.", e);
        }
    }
    
    /**
     * Opens a new connection on every call. The caller must close it, as each public method does
     * in its finally block. Auto-commit is off, so the commit of each method is valid on every
     * driver.
     */
    private Connection getConnection() throws SQLException
    {
        Connection con = DriverManager.getConnection(Configuration.getInstance().getDatabaseConnectionUrl(), Configuration.getInstance().getDatabaseUser(), Configuration.getInstance().getDatabasePassword());
        con.setAutoCommit(false);
            
        return con;
    }
    
    /**
     * Returns the total row count over all bound keys, e.g. two keys with one and zero stored rows
     * give 1. Skipped tuples, an empty list or an early exception leave only what was summed so
     * far, down to 0.
     */
    public int compareCurrentVersion(VersionUpdateCheckKey newVersions)
    {
        int rtn = 0;
        Connection con = null;
        
        try
        {
            con = getConnection();

            PreparedStatement pstmt = con.prepareStatement(SELECT_COUNT_QUERY);
            
            // The key getter used for binding is chosen by the same flag, so both always come from
            // the same side of each tuple.
            List<VersionTuple> versions = newVersions.hasPersonalTable ? newVersions.getHbaseVersionTuples() : newVersions.getRedisVersionTuples();
            
            for (VersionTuple version : versions)
            {
                if(!version.isRedisTable())
                {
                    // Rebinding parameter 1 replaces the previous key, so one prepared statement
                    // serves the whole loop.
                    pstmt.setString(1, newVersions.hasPersonalTable ? version.getHbaseVersionKey() : version.getRedisVersionKey());
                }
                else
                {
                    // only HBase version keys are kept here
                    continue;
                }
                
                ResultSet rs = pstmt.executeQuery();
                
                // COUNT(*) yields exactly one row, so this reads one number per key.
                if(rs.next())
                {
                    rtn += rs.getInt(1);
                }
            }
            
            // With auto-commit off, this commit ends the read-only transaction before the
            // connection is closed.
            con.commit();
        }
        catch (Exception e)
        {
            gLogger.error(e.getMessage(), e);
        }
        finally
        {
            // con is still null when getConnection itself threw, so there is nothing to close.
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (Exception e)
                {
                    gLogger.error("Database connection failed. Memory leak might occur.", e);
                }
            }
        }
        
        return rtn;
    }

    /**
     * Deletes every row for each bound key in one transaction; rtn is never changed, so the result
     * is always 0, also on error.
     */
    public int deleteCurrentVersion(VersionUpdateCheckKey newVersions)
    {
        int rtn = 0;
        Connection con = null;
        
        try
        {
            con = getConnection();

            PreparedStatement pstmt = con.prepareStatement(DELETE_QUERY);

            List<VersionTuple> versions = newVersions.hasPersonalTable ? newVersions.getHbaseVersionTuples() : newVersions.getRedisVersionTuples();
            
            for (VersionTuple version : versions)
            {
                if(!version.isRedisTable())
                {
                    pstmt.setString(1, newVersions.hasPersonalTable ? version.getHbaseVersionKey() : version.getRedisVersionKey());
                }
                else
                {
                    // only HBase version keys are kept here
                    continue;
                }

                pstmt.executeUpdate();
            }
            
            // Reached only when every delete succeeded; an exception before this skips the commit.
            con.commit();
        }
        catch (Exception e)
        {
            gLogger.error(e.getMessage(), e);
        }
        finally
        {
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (Exception e)
                {
                    gLogger.error("Database connection failed. Memory leak might occur.", e);
                }
            }
        }
        
        return rtn;
    }

    
    /**
     * Inserts one row per key through INSERT_QUERY and always returns 0. An error is logged and
     * thrown, so the caller knows the keys were not stored.
     */
    @Override
    public int updateCurrentVersion(VersionUpdateCheckKey newVersions)
            throws NosqlCacheException
    {
        int rtn = 0;
        Connection con = null;
        
        try
        {
            con = getConnection();

            PreparedStatement pstmt = con.prepareStatement(INSERT_QUERY);

            List<VersionTuple> versions = newVersions.hasPersonalTable ? newVersions.getHbaseVersionTuples() : newVersions.getRedisVersionTuples();
            
            for (VersionTuple version : versions)
            {
                if(!version.isRedisTable())
                {
                    pstmt.setString(1, newVersions.hasPersonalTable ? version.getHbaseVersionKey() : version.getRedisVersionKey());
                }
                else
                {
                    // only HBase version keys are kept here
                    continue;
                }
                
                pstmt.executeUpdate();
            }
            
            con.commit();
        }
        catch (Exception e)
        {
            gLogger.error(e.getMessage(), e);
            // Wraps the cause with the common error code; the finally block still closes the
            // connection before the exception leaves.
            throw new NosqlCacheException(e, NosqlCacheException.ECODE_COMMON_ERROR, new String[] {"To store the failed versions in the backup repository failed."});
        }
        finally
        {
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (Exception e)
                {
                    gLogger.error("Database connection failed. Memory leak might occur.", e);
                }
            }
        }
        
        return rtn;
    }

}
