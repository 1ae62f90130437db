/*
 * Reads and writes three kinds of rows in one HBase table through the HTableInterface held in
 * table: cache rows, version rows and statistics rows. Cache rows are keyed by the result key and
 * hold four cf1 columns: info, version, a 4-byte availability flag and an 8-byte usage count.
 * Writes to cache rows, and marking them unavailable, then count the event through updateStatstic
 * unless Configuration turns that logging off. Version rows are keyed by each VersionTuple's key
 * and hold the "v" column as either decimal text or an 8-byte long; the string and long readers
 * and writers each rewrite the column into the other form when they meet the wrong one. Each
 * operation times its steps with an AnchorStopWatch and logs the timing when ResponseManager
 * reports the threshold exceeded, and I/O failures are rethrown as NosqlCacheException.
 */
package priralio.nosqlcache.hbase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.CountingPoolConnection;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.StatisticsUpdator;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.InvalidParameterException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.stat.CacheStatBucketRowPair;
import priralio.nosqlcache.stat.CacheStatBuilder;
import priralio.nosqlcache.stat.CacheStatType;
import priralio.nosqlcache.util.AnchorStopWatch;
import priralio.nosqlcache.util.ResponseManager;
import priralio.nosqlcache.util.TypeConverter;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.ipc.RpcClient;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;

/**
 * This class queries cached results and version numbers from HBase.
 */
public class HBaseConnection extends CountingPoolConnection 
                             implements StatisticsUpdator {
	/**
	 * One logger is shared by all instances; it receives errors, warnings and the slow-call timing
	 * dumps.
	 */
	static final Logger gLogger 
		= CLogger.getLogger(HBaseConnection.class);

	/**
	 * Null until a constructor or setHTableInterface supplies it, and every operation dereferences
	 * it, so an instance built with the no-argument constructor must have a table set before any
	 * call.
	 */
	HTableInterface table = null;

    /**
     * Every column below lives in this family. A complete cache row has all four of ci, cv, av and
     * uc; getCacheValue treats a row that lacks any of them as corrupted.
     */
    static final byte[] COLUMN_FAMILY = Bytes.toBytes("cf1");
    static final byte[] CI_COLUMN = Bytes.toBytes("ci");
    static final byte[] CV_COLUMN = Bytes.toBytes("cv");
    static final byte[] AV_COLUMN = Bytes.toBytes("av");
    static final byte[] UC_COLUMN = Bytes.toBytes("uc");
    static final byte[] OM_COLUMN = Bytes.toBytes("om");
    static final byte[] OMD_COLUMN = Bytes.toBytes("omd");

    /**
     * Holds a version number per version row: decimal text when written by
     * updateCurrentVersionWithStringType, an 8-byte long when written by increments or
     * convertColumnTypeFromStringToLong.
     */
    static final byte[] VERSION_NUMBER_COLUMN = Bytes.toBytes("v");
    /**
     * Counter cell on a statistics row, raised by one for each non-delete bucket pair in
     * updateStatstic and read back as a long by getStatstic.
     */
    static final byte[] STATISTIC_COUNT_COLUMN = Bytes.toBytes("st_c");
    /**
     * Written on the bucket-id row for delete-key pairs, with the pair's row key as its value.
     */
    static final byte[] STATISTIC_DISABLE_COLUMN = Bytes.toBytes("st_k");
    
    public static final String DELTA_WRITE ="d";

    /**
     * ByteBuffer.wrap does not copy, so the buffer shares the array and later changes to either
     * are visible through the other.
     */
    protected static ByteBuffer toBuffer(byte[] buffer) {
    	return ByteBuffer.wrap(buffer);
    }
    
    
    /**
     * Leaves table null; setHTableInterface must be called before any operation.
     */
    public HBaseConnection() {
    	super();
    	
    } // end method HBaseConnection

    /**
     * Creates a connection that uses the given table.
     * @param table
     */
    public HBaseConnection(HTableInterface table) {
    	setHTableInterface(table);
    } // end method HBaseConnection

    /**
     * Sets the table this connection works on.
     * @param table
     */    
    public void setHTableInterface(HTableInterface table) {
    	this.table = table;
    } // end method setHTableInterface

    
    /**
     * Getting a cached value from HBase. A row missing any of its columns
     * is marked as corrupted.
     * @param resultKeys
     */    
	@Override
	public CacheValue getCacheValue(RowKeyList resultKeys) 
			throws NosqlCacheException {

		AnchorStopWatch stopWatch = new AnchorStopWatch(); 
		stopWatch.start("HBaseConnection.getCacheValue()");
		// The CacheValue is built from the keys up front, so even a missing or corrupted row comes
		// back carrying the keys it was asked for.
		CacheValue cacheValue = new CacheValue(resultKeys);

        // A blocked shard fails right away without touching HBase. The check sits outside the try,
        // so the finally block's timing log does not run for this case.
        if (HBaseRegionBlocker.getBlocker().hasBlockedShard(
                resultKeys.getShardKey())) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { "Failed Shard Key is " +
                            resultKeys.getShardKey() });
        }

		// Preparing for getting rows from HBase Table
		Get cache = new Get(Bytes.toBytes(resultKeys.getResultKey()));
        // Only the four cache columns are requested, so a non-empty result always comes from cf1
        // and holds nothing but these cells.
        cache.addColumn(COLUMN_FAMILY, CI_COLUMN);
        cache.addColumn(COLUMN_FAMILY, CV_COLUMN);
        cache.addColumn(COLUMN_FAMILY, AV_COLUMN);
        cache.addColumn(COLUMN_FAMILY, UC_COLUMN);
        
        Result cacheResult;
		try {
			stopWatch.elapsed(1,resultKeys.toString());			
			cacheResult = table.get(cache);
			stopWatch.elapsed(2,cache.toString());
            // An empty Result means no row for this key; the value is returned with existInCache
            // false and no other fields set.
            if (!cacheResult.isEmpty()) {
                cacheValue.setExistInCache(true);

                NavigableMap<byte[], byte[]> resultColumns =
                        cacheResult.getFamilyMap(COLUMN_FAMILY);

                byte[] ciValue = resultColumns.get(CI_COLUMN);
                byte[] cvValue = resultColumns.get(CV_COLUMN);
                byte[] avValue = resultColumns.get(AV_COLUMN);
                byte[] ucValue = resultColumns.get(UC_COLUMN);
                
                stopWatch.elapsed(3);

                gLogger.debug("Cached Info:" + ciValue +
                              " Version Value:" + cvValue +
                              " UsageCount Value:" + ucValue +
                              " Avail:" + avValue);
                
                // A row that exists but lacks any of the four cells keeps existInCache true, is
                // flagged corrupted, and leaves every decoded field unset.
                if (ciValue==null || cvValue==null || 
                	ucValue==null || avValue==null) {
                	cacheValue.setCurrupted(true);
                } else {
                    cacheValue.setByteAvailiable(avValue);
                    cacheValue.setByteUsageCount(ucValue);
                    cacheValue.setCachedInfo( ciValue);
                    cacheValue.setCachedVersion(TypeConverter.toVersionUpdateCheckKey(cvValue));
                    
                    // Bytes.toInt with an explicit length accepts only exactly 4 bytes.
                    // updateCacheValue stores 1 or 0 as a 4-byte int, so 1 reads as available and
                    // 0 as unavailable; a cell of any other width throws IllegalArgumentException,
                    // which the catch below turns into a corrupted result.
                    cacheValue.setAvailiable(Bytes.toInt(avValue,0,avValue.length) 
                    		== 1);
                    // Bytes.toLong reads 8 bytes from offset 0; a usage-count cell shorter than 8
                    // bytes throws IllegalArgumentException and so also ends as corrupted rather
                    // than as an error.
                    cacheValue.setUsageCount(Bytes.toLong(ucValue,0));
                }
                
                stopWatch.elapsed(4);
            } else {
            	cacheValue.setExistInCache(false);
            	stopWatch.elapsed(5);
            }
		} catch (IOException ioe) {
			// A read failure is reported as a region failure, so callers handle it the same way as
			// a blocked shard.
			throw new NosqlCacheException(ioe ,NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{});
		} catch (IllegalArgumentException ia) {
			// Undecodable cells do not fail the call: the value is returned flagged corrupted, and
			// the finally block still runs before the return.
			gLogger.error(ia.getMessage(), ia);
			cacheValue.setCurrupted(true);
			return cacheValue;
		} catch (ClassCastException cce) {
			gLogger.error(cce.getMessage(), cce);
			cacheValue.setCurrupted(true);
			return cacheValue;			
		} catch (Exception e) {
            // Anything else is logged and wrapped with the general HBase error code, which is
            // different from the region-failure code used for I/O.
            gLogger.error( e.getMessage(), e );
            throw new NosqlCacheException( e, NosqlCacheException.ECODE_HBASE_ERROR, new String[]{} );
		} finally {
			stopWatch.elapsed(6);
			// Timing is logged only when the call exceeded the threshold and its SQL id is one
			// being checked.
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())
					&& ResponseManager.getInstance().isCheckingSqlId(resultKeys.getSqlId())){
				gLogger.info(stopWatch.toString());
			}			
		}
		
		return cacheValue;
		
	} // end method getCacheValue
	
    /**
     * Update a cache value and count it as a refresh or a birth.
     * @param newValue  new value should be saved.
     */
    @Override
    public int updateCacheValue( CacheValue newValue )
            throws NosqlCacheException {

        AnchorStopWatch stopWatch = new AnchorStopWatch();
        stopWatch.start("HBaseConnection.updateCacheValue()");
        
        // One Put overwrites all four cache cells, which is what turns a corrupted or partial row
        // into a complete one. The flag is stored as a 4-byte int and the count as an 8-byte long,
        // the widths getCacheValue decodes.
        Put put = new Put( Bytes.toBytes(newValue.getRowKeyList().getResultKey()) );
        put.add(COLUMN_FAMILY, CI_COLUMN, newValue.getCachedInfo());
        put.add(COLUMN_FAMILY, CV_COLUMN, TypeConverter.toBytes(newValue.getCachedVersion()));
        put.add(COLUMN_FAMILY, AV_COLUMN, Bytes.toBytes((newValue.isAvailiable()?1:0)));
        put.add(COLUMN_FAMILY, UC_COLUMN, Bytes.toBytes(newValue.getUsageCount()));

        try {
        	stopWatch.elapsed(1,newValue.getRowKeyList().toString());        	
            table.put( put );
            stopWatch.elapsed(2,put.toString());
            // existInCache, as set by an earlier getCacheValue, picks the counter: true counts a
            // REFRESH, false a BIRTH. The row is already written at this point, so a statistics
            // failure throws without undoing the put.
            if( newValue.isExistInCache() ) {
            	if (!Configuration.getInstance().isLoggingHbaseRefreshTurnOff() )
            		updateStatstic(CacheStatType.REFRESH, newValue.getRowKeyList());
            	stopWatch.elapsed(3);
            } else {
            	if (!Configuration.getInstance().isLoggingHbaseBirthTurnOff() )
            		updateStatstic(CacheStatType.BIRTH, newValue.getRowKeyList());
            	stopWatch.elapsed(4);
            }

        } catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });            
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ioe) });
		} finally {
			stopWatch.elapsed(5);			
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())
					&& ResponseManager.getInstance().isCheckingSqlId(newValue.getRowKeyList().getSqlId())){
				gLogger.info(stopWatch.toString());
			}
		}
        
        // Always 0 on success; failures leave through exceptions.
        return 0;
        
    } // end method updateCacheValue
    
    
    /**
     * Increasing usage count by 1. 
     * @param newValue  new value should be saved.
     */
    @Override
    public void increaseUsageCount( CacheValue newValue )
            throws NosqlCacheException {

        AnchorStopWatch stopWatch = new AnchorStopWatch();
        stopWatch.start("HBaseConnection.increaseUsageCount()");
        
        // An unavailable value only produces a warning; the increment below still runs.
        if (!newValue.isAvailiable()) {
            gLogger.warn("It's not valid target for increasing usage count. :" + newValue);
        }

        Increment increment = new Increment( 
                Bytes.toBytes(newValue.getRowKeyList().getResultKey()) );
        // HBase applies the increment atomically on the server. An absent cell counts as 0, and a
        // cell that is not 8 bytes wide makes the call fail with an IOException, reported below as
        // a region failure.
        increment.addColumn(COLUMN_FAMILY, UC_COLUMN, 1);

        Result result;
        try {
        	stopWatch.elapsed(1,newValue.getRowKeyList().toString());
            result = table.increment( increment );
            stopWatch.elapsed(2,increment.toString());
            // The Result holds the counter after the increment, so newValue is brought in line
            // with the stored count; for example, a stored 5 comes back as 6 in both the raw bytes
            // and the long.
            if (!result.isEmpty()) {
                byte[] ucValue = result.getValue(COLUMN_FAMILY, UC_COLUMN);
                newValue.setByteUsageCount(ucValue);
                newValue.setUsageCount(Bytes.toLong(ucValue,0));
                stopWatch.elapsed(3);
            }
        } catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });            
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ioe) });
		} finally {
			stopWatch.elapsed(4);			
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())
					&& ResponseManager.getInstance().isCheckingSqlId(newValue.getRowKeyList().getSqlId())){
				gLogger.info(stopWatch.toString());
			}
		}

    } // end method increaseUsageCount

	/**
	 * The message of the exception's cause, or of the exception itself when it has none, as an
	 * interrupted or timed-out call often does.
	 */
	private static String causeMessage(Throwable t) {
		return (t.getCause() != null ? t.getCause() : t).getMessage();
	}

	@Override
	public void closeRealConnection(){
		// Close failures are swallowed, so releasing a pooled connection never throws.
		try {
			table.close();
		} catch (IOException ioe) {}
	}
	
	/**
	 * Sets the latest version number on the tuple whose key matches the row retrieved from HBase.
	 * If no tuple has that key, throws a version key not set exception.
	 * @param versions
	 * @param versionRowKey
	 * @param versionNumber
	 */
	private static void setLatestVersionValue( List<VersionTuple> versions, 
			String versionRowKey, long versionNumber ) throws NosqlCacheException {
		
		Iterator<VersionTuple> versionit = versions.iterator();
		while (versionit.hasNext()) {
			VersionTuple version = versionit.next();
			// Only the first tuple with a matching key receives the number; later tuples sharing
			// that key keep their old value.
			if (version.getHbaseVersionKey().equals(versionRowKey)) {
				version.setVersionNumber(versionNumber);
				return;
			}
		}
		throw new InvalidParameterException(InvalidParameterException.ECODE_COMMON_INVALID_VERSION_UPDATE_CHECK_KEYS, 
				new String[] {"Version row Key[" + versionRowKey + "] is not set." });
		
	} // end method setLatestVersionValue 

	
	@Override
	public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeys) 
			throws NosqlCacheException {
		// A retry budget of 2 allows at most two text reads: a first NumberFormatException
		// converts the column and reads again with 1, and a second one recurses with 0, which
		// returns without reading.
		return getCurrentVersionFromStringType(checkKeys, 2);
	}

	/**
	 * @see getCurrentVersion
	 */	
    public VersionUpdateCheckKey getCurrentVersionFromStringType(VersionUpdateCheckKey checkKeys, 
    		int retryCount) 
			throws NosqlCacheException {

    	AnchorStopWatch stopWatch  = new AnchorStopWatch();
    	stopWatch.start("HBaseConnection.getCurrentVersionFromStringType()");
    	
    	// With no retries left the keys come back unchanged, and this call does not mark them as
    	// retrieved from HBase.
    	if (retryCount == 0) return checkKeys;

    	
    	List <VersionTuple> versionTuples = checkKeys.getHbaseVersionTuples();

		List <Get> getList = new ArrayList<Get>();
		
		Iterator<VersionTuple> versionit = versionTuples.iterator();
		while (versionit.hasNext()) {
			VersionTuple version = versionit.next();
	        // One Get per tuple, limited to the version column, so every row that is found returns
	        // just that cell.
	        Get cache = new Get( Bytes.toBytes(version.getHbaseVersionKey()) );
	        cache.addColumn(COLUMN_FAMILY, VERSION_NUMBER_COLUMN);		
	        getList.add( cache );
		} 
		
		try {
			stopWatch.elapsed(1,checkKeys.toString());
			// Results come back in request order. A key with no row yields an empty Result whose
			// getRow() is null, so the check below skips it and that tuple keeps the number it
			// already had.
			Result latestVersions[] = table.get( getList );
			stopWatch.elapsed(2,getList.toString());
			
			for (Result eachVersionValue : latestVersions) {
				String rowName;
				if ((eachVersionValue != null)
						&& ((rowName = Bytes.toString(eachVersionValue.getRow()))!= null)) {
					byte[] bytesVersionNumber 
						= eachVersionValue.getValue(COLUMN_FAMILY, VERSION_NUMBER_COLUMN);
					// The cell is parsed as decimal text, so a stored "42" sets 42. An 8-byte long
					// cell does not parse as digits and raises NumberFormatException, which starts
					// the conversion path below.
					setLatestVersionValue(versionTuples, Bytes.toString(eachVersionValue.getRow()),
							Long.parseLong(Bytes.toString(bytesVersionNumber)));
				}
			}
	        // Set only after every returned row has been parsed and assigned.
	        checkKeys.setSuccessfullyRetrievedFromHbase(true);
			stopWatch.elapsed(3);			
	        
		} catch (IOException ioe) {
			throw new NosqlCacheException(ioe,NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{});
		} catch (NumberFormatException nfe) {
			// The stored values are 8-byte longs: read them first, so the rewrite as text goes on
			// from them instead of from the numbers the tuples held.
			getCurrentVersionFromLongType(checkKeys);
			// updateCurrentVersionWithStringType writes each tuple's number plus one as text, so
			// the conversion also advances the version: a stored long 7 is read as 7, written as
			// "8", and the recursive read returns 8.
			updateCurrentVersionWithStringType(checkKeys);
			getCurrentVersionFromStringType(checkKeys, retryCount-1);
			// checkKeys is returned whatever the recursive read did, so callers see the
			// conversion's outcome only through the tuples and the retrieval flag.
			return checkKeys;
        } catch (ClassCastException cce) {
            throw new DataCorruptionException(cce, DataCorruptionException.ECODE_HBASE_CAST_EXCEPTION, 
            		new String[] { cce.getMessage() });
        } finally {
			stopWatch.elapsed(4);
			// Unlike the cache-row operations, version calls log their timing on the threshold
			// alone, with no SQL id filter.
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())){
				gLogger.info(stopWatch.toString());
			}
			
		} 
		return checkKeys;
	}
	
	/**
	 * @see getCurrentVersion
	 */	
    public VersionUpdateCheckKey getCurrentVersionFromLongType(VersionUpdateCheckKey checkKeys) 
			throws NosqlCacheException {

    	AnchorStopWatch stopWatch  = new AnchorStopWatch();
    	stopWatch.start("HBaseConnection.getCurrentVersionFromLongType()");
    	
    	List <VersionTuple> versionTuples = checkKeys.getHbaseVersionTuples();

		List <Get> getList = new ArrayList<Get>();
		
		Iterator<VersionTuple> versionit = versionTuples.iterator();
		while (versionit.hasNext()) {
			VersionTuple version = versionit.next();
	        Get cache = new Get( Bytes.toBytes(version.getHbaseVersionKey()) );
	        cache.addColumn(COLUMN_FAMILY, VERSION_NUMBER_COLUMN);		
	        getList.add( cache );
		} 
		
		try {
			stopWatch.elapsed(1,checkKeys.toString());
			// The rows are fetched the same way as the text reader does, and absent rows are
			// skipped the same way.
			Result latestVersions[] = table.get( getList );
			stopWatch.elapsed(2,getList.toString());
			
			for (Result eachVersionValue : latestVersions) {
				String rowName;
				if ((eachVersionValue != null)
						&& ((rowName = Bytes.toString(eachVersionValue.getRow()))!= null)) {
					byte[] bytesVersionNumber 
						= eachVersionValue.getValue(COLUMN_FAMILY, VERSION_NUMBER_COLUMN);
					// The cell is decoded as a raw 8-byte long. A text cell shorter than 8 bytes
					// throws IllegalArgumentException, which is not caught here, while a text cell
					// of 8 or more characters decodes as the long formed by its first 8 bytes,
					// without any error.
					setLatestVersionValue(versionTuples, Bytes.toString(eachVersionValue.getRow()),
							Bytes.toLong(bytesVersionNumber,0));
				}
			}
	        checkKeys.setSuccessfullyRetrievedFromHbase(true);
			stopWatch.elapsed(3);			
	        
		} catch (IOException ioe) {
			throw new NosqlCacheException(ioe,NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{});
        } catch (ClassCastException cce) {
            throw new DataCorruptionException(cce, DataCorruptionException.ECODE_HBASE_CAST_EXCEPTION, 
            		new String[] { cce.getMessage() });
        } finally {
			stopWatch.elapsed(4);
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())){
				gLogger.info(stopWatch.toString());
			}
			
		} 
		return checkKeys;
	}
	
	@Override
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions) 
			throws NosqlCacheException {
        // Version updates always use the text form; the long form is only reached by calling
        // updateCurrentVersionWithLongType directly.
        return updateCurrentVersionWithStringType(newVersions);
	}

	
	public int updateCurrentVersionWithStringType(VersionUpdateCheckKey newVersions) 
			throws NosqlCacheException {

    	AnchorStopWatch stopWatch  = new AnchorStopWatch();
    	stopWatch.start("HBaseConnection.updateCurrentVersionWithStringType()");
    	
		int rtnUpdatedRows = 0;
    	
    	List <VersionTuple> versionTuples = newVersions.getHbaseVersionTuples();

		List <Row> rowWillBeUpdated = new ArrayList<Row>();
		
		Iterator<VersionTuple> versionit = versionTuples.iterator();
		while (versionit.hasNext()) {
			VersionTuple version = versionit.next();
			Put put = new Put( Bytes.toBytes(version.getHbaseVersionKey()) );
			// The stored value becomes the tuple's number plus one in decimal text, whatever the
			// cell held before; a tuple at 41 writes "41"+1, that is "42". The tuple must
			// therefore carry the current version before this call.
			put.add(COLUMN_FAMILY, VERSION_NUMBER_COLUMN, Bytes.toBytes((version.getVersionNumber()+1L) + ""));
	        rowWillBeUpdated.add( put );
		} 
		
		try {
			stopWatch.elapsed(1,newVersions.toString());
			// All puts go in one batch. batch throws if any action fails, so reaching the next
			// lines means every row was written.
			table.batch( rowWillBeUpdated );
			stopWatch.elapsed(2,rowWillBeUpdated.toString());
			
	        // The returned count is the number of tuples, not a number reported back by HBase.
	        rtnUpdatedRows = versionTuples.size();
			stopWatch.elapsed(3);
		} catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });
		} catch (DoNotRetryIOException dnrioe) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_CAST_EXCEPTION,
                    new String[] { causeMessage(dnrioe) });	
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[] { causeMessage(ioe) });
		} catch (InterruptedException ie) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ie) });
		} finally {
			stopWatch.elapsed(4);
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())){
				gLogger.info(stopWatch.toString());
			}
			
		} 

		return rtnUpdatedRows;		
	}


	/**
	 * Update version number using increment. 
	 */
	public int updateCurrentVersionWithLongType(VersionUpdateCheckKey newVersions) 
			throws NosqlCacheException {

    	AnchorStopWatch stopWatch  = new AnchorStopWatch();
    	stopWatch.start("HBaseConnection.updateCurrentVersionWithLongType()");
    	
    	List <VersionTuple> versionTuples = newVersions.getHbaseVersionTuples();

		List <Row> rowWillBeUpdated = new ArrayList<Row>();
		
		Iterator<VersionTuple> versionit = versionTuples.iterator();
		while (versionit.hasNext()) {
			VersionTuple version = versionit.next();
			Increment increment = new Increment( Bytes.toBytes(version.getHbaseVersionKey() ) );
			// Each version cell goes up by one on the server. An absent cell becomes 1, and a text
			// cell is not 8 bytes wide, so it makes the batch throw DoNotRetryIOException.
			increment.addColumn(COLUMN_FAMILY, VERSION_NUMBER_COLUMN, 1);
			rowWillBeUpdated.add( increment );
		} 
		
		try {
			stopWatch.elapsed(1,newVersions.toString());
			table.batch( rowWillBeUpdated );
			stopWatch.elapsed(2,rowWillBeUpdated.toString());
			
		} catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });
            
		} catch (DoNotRetryIOException dnrioe) {
			// Stored value is not a long yet, so rewrite it as one
			convertColumnTypeFromStringToLong(newVersions);
			// After the conversion each cell holds its tuple's number plus one as a long, so a
			// tuple at 7 over a stored "7" leaves the long 8.
			return 0;
			
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[] { causeMessage(ioe) });
		} catch (InterruptedException ie) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ie) });
		} finally {
			stopWatch.elapsed(3);
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())){
				gLogger.info(stopWatch.toString());
			}
		} 
		// Returns 0 on every successful path, including the conversion path.
		return 0;
	}
	
	
	/**
	 * Returns true when the result-key row has any cell at all.
	 */
	private boolean checkExistRow(RowKeyList resultKey) 
			throws NosqlCacheException {
		
        Get existChecker = new Get(Bytes.toBytes(resultKey.getResultKey()));
        // KeyOnlyFilter returns cells without their values, so the existence check does not
        // transfer the cached data.
        existChecker.setFilter(new KeyOnlyFilter());
        boolean exist = false;
        try {
            Result checkResult = table.get(existChecker);
            exist = !(checkResult.isEmpty());
		} catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });
        } catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(ioe) });
		}
	    return exist;
		
	} // end checkExistRow
	
    /**
     * Update a cache state. A cache must be marked as unavailiable when some
     * changes are ocurred.
     * If a row doesn't exist, an InvalidParameterException is thrown.
     * @param newValue  new value should be saved.
     */
    @Override
    public void markUnavaliable( CacheValue newValue )
            throws NosqlCacheException {
        AnchorStopWatch stopWatch = new AnchorStopWatch();
        stopWatch.start("HBaseConnection.markUnavaliable()");

        // A Put on an absent row would create a row holding only av, which getCacheValue would
        // then report as corrupted; checking first rejects unknown keys instead. The check and the
        // write are separate calls.
        if (!checkExistRow(newValue.getRowKeyList())) {

        	throw new InvalidParameterException(
        			InvalidParameterException.ECODE_HBASE_INVALID_ROWKEYS, 
        			new String[]{"There is no result row for this row key. so we can mark unavaliable." 
        					+"[" + newValue.getRowKeyList().getResultKey() + "]"});
        } 
        
        Put put = new Put( Bytes.toBytes(newValue.getRowKeyList().getResultKey()) );
        // 0 is written as a 4-byte int, the width getCacheValue decodes as unavailable.
        put.add(COLUMN_FAMILY, AV_COLUMN, Bytes.toBytes(0));

        try {
        	stopWatch.elapsed(1,newValue.getRowKeyList().toString());        	        	
            table.put( put );
            stopWatch.elapsed(2,put.toString());
            
            // The in-memory flag and the DISABLE statistic follow only after the put has
            // succeeded.
            newValue.setAvailiable(false);
            if (!Configuration.getInstance().isLoggingHbaseDisabledTurnOff() )
            	updateStatstic(CacheStatType.DISABLE, newValue.getRowKeyList());
            
	        stopWatch.elapsed(3);
        } catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });
		} catch (IOException ioe) {
			throw new NosqlCacheException( NosqlCacheException.ECODE_HBASE_REGION_FAILED, 
			        new String[]{ causeMessage(ioe) });
		} finally {
			stopWatch.elapsed(4);
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())
					&& ResponseManager.getInstance().isCheckingSqlId(newValue.getRowKeyList().getSqlId())){
				gLogger.info(stopWatch.toString());				
			}
		}
        
    } // end method markUnavaliable	
	
    
	/**
	 * Creates version rows for tuples that have no version yet by incrementing them from zero. 
	 */
	@Override
	public int createCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
    	AnchorStopWatch stopWatch  = new AnchorStopWatch();
    	stopWatch.start("HBaseConnection.createCurrentVersion()");
    	
		int createdKeyNum = 0;  	
    	
    	List <VersionTuple> versionTuples = newVersions.getHbaseVersionTuples();

		List <Row> rowWillBeUpdated = new ArrayList<Row>();
		
		stopWatch.elapsed(1,newVersions.toString());
		
		for (VersionTuple version : versionTuples) {
			// Only tuples still holding UNAUTHROIZED_VALUE are sent. The increment starts an
			// absent cell at 1 and raises an existing 8-byte cell by one.
			if(version.getVersionNumber() ==  VersionTuple.UNAUTHROIZED_VALUE){
				Increment increment = new Increment( Bytes.toBytes(version.getHbaseVersionKey() ) );
				increment.addColumn(COLUMN_FAMILY, VERSION_NUMBER_COLUMN, 1);
				// Each tuple gets its own call. A failure throws after earlier increments have
				// already been applied, and skips the timing log below, since there is no finally
				// block here.
				try {
					table.increment( increment );
					stopWatch.elapsed(2,increment.toString());		
					createdKeyNum++;
				} catch (RpcClient.FailedServerException fse) {
					throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
							new String[] { causeMessage(fse) });
				} catch (IOException ioe) {
					throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
					        new String[]{ causeMessage(ioe) });
				}
			}
		}
		stopWatch.elapsed(3);
		if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())){
			gLogger.info(stopWatch.toString());
		}
		
		// Counts only the increments that succeeded; 0 when no tuple needed creating.
		return createdKeyNum;
	}

	@Override
	public void updateStatstic(CacheStatType statType, RowKeyList rowKeys) 
			throws NosqlCacheException {
    	AnchorStopWatch stopWatch  = new AnchorStopWatch();
    	stopWatch.start("HBaseConnection.updateStatstic()");
    	
    	// CacheStatBuilder decides which bucket rows and keys this event touches; this method only
    	// turns its pairs into HBase writes.
    	List<CacheStatBucketRowPair> statList 
    		= new CacheStatBuilder(rowKeys).getStatisticsBucketAndRows(statType);
        List <Row> incrementList = new ArrayList<Row>();

        for (CacheStatBucketRowPair bucketAndRow : statList) {
            // Ordinary pairs add one to the counter on their own row. Delete-key pairs instead put
            // their row key into the disable column of the bucket-id row.
            if (!bucketAndRow.isDeleteKey()) {
                Increment increment = new Increment( 
                        Bytes.toBytes(bucketAndRow.getRowKey()) ); 
                increment.addColumn(COLUMN_FAMILY,
                        STATISTIC_COUNT_COLUMN, 1);
                incrementList.add( increment );
            } else {
                Put put = new Put(
                        Bytes.toBytes(bucketAndRow.getBucketId()) ); 
                put.add(COLUMN_FAMILY, STATISTIC_DISABLE_COLUMN,
                        Bytes.toBytes(bucketAndRow.getRowKey()));
                incrementList.add( put );				
            }
        }
        
        try {
        	stopWatch.elapsed(1,statType.toString()+"    "+rowKeys.toString());
            
            // Every counter change and disable mark for the event goes out in one batch, in the
            // same table as the cache rows.
            table.batch(incrementList);
			
			stopWatch.elapsed(2,incrementList.toString());
		} catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ioe) });
		} catch (InterruptedException ie) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ie) });
		} finally {
			stopWatch.elapsed(3);
			if(ResponseManager.getInstance().isCheckTimeOver(stopWatch.stop())
					&& ResponseManager.getInstance().isCheckingSqlId(rowKeys.getSqlId())){
				gLogger.info(stopWatch.toString());
			}
		}

	} // end method updateStatstic


	/**
	 * To get statistics (Total rows and disabled rows) buckets for that of statType.  
	 * @param statType		statistics type(REFRESH,BIRTH,DISABLE)
	 * @param rowKeys		row keys the buckets are built from
	 * @return 				buckets
	 */
	public List<CacheStatBucketRowPair> getStatstic(CacheStatType statType, RowKeyList rowKeys) 
			throws NosqlCacheException {

		List<CacheStatBucketRowPair> statList 
			= new CacheStatBuilder(rowKeys).getStatisticsBucketAndRows(statType);

		List <Get> getList = new ArrayList<Get>();
        for (CacheStatBucketRowPair bucketAndRow : statList) {
            // Only counter rows are read; delete-key pairs are not queried and keep whatever count
            // they already had.
            if (!bucketAndRow.isDeleteKey()) {
                Get stat = new Get( Bytes.toBytes(bucketAndRow.getRowKey()) ); 
                stat.addColumn(COLUMN_FAMILY,
                        STATISTIC_COUNT_COLUMN);
                getList.add( stat );
            }
        }
        
        
        try {
            Result statistics[] = 
                    table.get( getList );

            for ( Result stats : statistics ) {
                String rowName;
                // Rows absent from HBase come back with a null row and are skipped, leaving those
                // pairs' counts untouched.
                if ((stats != null) && ((rowName = Bytes.toString(stats.getRow())) != null)) {
                    byte[] bytesStatCount = stats.getValue(COLUMN_FAMILY, STATISTIC_COUNT_COLUMN);
                    // Every pair whose row key matches gets the count, so duplicate pairs are all
                    // updated. The counter was written by increments, so it is an 8-byte long.
                    for (CacheStatBucketRowPair bucketAndRow : statList) {
                        if ( bucketAndRow.getRowKey().equals(rowName) )
                            bucketAndRow.setCount(Bytes.toLong(bytesStatCount));
                    }
                }
            }
            // The same list the builder produced is returned, with counts filled in place.
            return statList;
		} catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ioe) });
		}
	} // end method getStatstic

	
	public void deleteRow( RowKeyList rowKey ) throws NosqlCacheException {

		// With no columns named, the Delete removes the whole row: cache cells and any other cells
		// under that key.
		Delete delete = new Delete(Bytes.toBytes(rowKey.getResultKey()));
		try {
			table.delete(delete);
		} catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) }); 
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ioe) });
		}
		
	} // end method deleteRow
	
	
	private void convertColumnTypeFromLongToString(VersionUpdateCheckKey newVersions) throws NosqlCacheException {
		
	}

	/**
	 * Reached from updateCurrentVersionWithLongType when an increment meets a text cell.
	 */
	private void convertColumnTypeFromStringToLong(VersionUpdateCheckKey newVersions) throws NosqlCacheException {
		List <VersionTuple> versionTuples = newVersions.getHbaseVersionTuples();

		List <Row> rowWillBeUpdated = new ArrayList<Row>();
		
		Iterator<VersionTuple> versionit = versionTuples.iterator();
		while (versionit.hasNext()) {
			VersionTuple version = versionit.next();
			Put put = new Put( Bytes.toBytes(version.getHbaseVersionKey()) );
			// Overwrites each cell with the tuple's number plus one as an 8-byte long, matching
			// what the failed increment would have produced and leaving a cell that later
			// increments accept.
			put.add(COLUMN_FAMILY, VERSION_NUMBER_COLUMN, Bytes.toBytes((version.getVersionNumber()+1L)));
	        rowWillBeUpdated.add( put );
		} 
		
		try {
			table.batch( rowWillBeUpdated );
		} catch (RpcClient.FailedServerException fse) {
            throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
                    new String[] { causeMessage(fse) });
		} catch (IOException ioe) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ioe) });
		} catch (InterruptedException ie) {
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,
			        new String[]{ causeMessage(ie) });
		}
	} // end method convertColumnTypeFromStringToLong
	
	
} // end class HBaseConnection
