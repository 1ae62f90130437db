/*
 * Wraps one pooled HBase connection and puts a per-shard block in front of each data call. Each
 * guarded method first asks the shared HBaseRegionBlocker whether any shard key it touches is
 * blocked, and if so it throws a region-failed exception without reaching HBase. When the wrapped
 * call itself fails with that error code, the shard keys involved are recorded in the blocker and
 * the exception is rethrown. Later calls on those shards then fail fast until the blocker's retry
 * interval passes. Version updates that fail inside the call are also written to the backup
 * repository.
 */
package priralio.nosqlcache.hbase;

import priralio.nosqlcache.CacheConnection;
import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

public class HBaseHAConnection implements CacheConnection {
	static final Logger gLogger = CLogger.getLogger(HBaseHAConnection.class);
	
	HBaseConnection mHbaseConnection = null;
	/**
	 * Only read and written through the accessors below; nothing else in this class uses it.
	 */
	private String mLastHostName=null;
	
	public HBaseHAConnection() throws NosqlCacheException{		
		// The pool factory's connection is cast, so a factory returning any other connection type
		// fails here with ClassCastException.
		mHbaseConnection =   (HBaseConnection)HBaseConnectionPool.getConnectionFactory().getConnection();
	}
		
	@Override
	public CacheValue getCacheValue(RowKeyList resultRowKeys) throws NosqlCacheException {
		gLogger.debug("getCacheValue :"+ resultRowKeys.toString());
		
		// Checked before the call, so a blocked shard never reaches HBase; the thrown exception
		// uses the same error code as a real region failure.
		if(HBaseRegionBlocker.getBlocker().hasBlockedShard(resultRowKeys.getShardKey())){			
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"Failed Shard Key is "+resultRowKeys.getShardKey()});
		}
		
		try{
			return mHbaseConnection.getCacheValue(resultRowKeys);
		}
		catch(NosqlCacheException nce){		
			// Only the region-failed code blocks the shard; any other error code is rethrown
			// without touching the blocker.
			switch(nce.getErrorCode()){
			case NosqlCacheException.ECODE_HBASE_REGION_FAILED:
				HBaseRegionBlocker.getBlocker().addBlockedTarget(resultRowKeys.getShardKey());
			break;
			}
			throw nce;
		}		
	}

	@Override
	public VersionUpdateCheckKey getCurrentVersion(VersionUpdateCheckKey checkKeys) throws NosqlCacheException {
		gLogger.debug("getCurrentVersion :"+ checkKeys.toString());
		// Every version tuple is checked, and one blocked shard refuses the whole lookup.
		for( VersionTuple version : checkKeys.getHbaseVersionTuples()){
			if(HBaseRegionBlocker.getBlocker().hasBlockedShard(version.getShardKey())){				
				throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"Failed Shard Key is "+version.getShardKey()});
			}
		}
		
		try{
			return mHbaseConnection.getCurrentVersion(checkKeys);			
		}
		catch(NosqlCacheException nce){		
			switch(nce.getErrorCode()){
			case NosqlCacheException.ECODE_HBASE_REGION_FAILED:
				// The failure is not tied to one tuple, so every shard key in the request gets
				// blocked.
				for( VersionTuple version : checkKeys.getHbaseVersionTuples()){
					HBaseRegionBlocker.getBlocker().addBlockedTarget(version.getShardKey());
				}
			break;
			}
			throw nce;
		}
	}

	@Override
	public void increaseUsageCount(CacheValue newValue)	throws NosqlCacheException {
		gLogger.debug("increaseUsageCount :"+ newValue.toString());
		if(HBaseRegionBlocker.getBlocker().hasBlockedShard(newValue.getRowKeyList().getShardKey())){			
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"Failed Shard Key is "+newValue.getRowKeyList().getShardKey()});
		}
		
		try{
			mHbaseConnection.increaseUsageCount(newValue);
			return ;			
		}
		catch(NosqlCacheException nce){		
			switch(nce.getErrorCode()){
			case NosqlCacheException.ECODE_HBASE_REGION_FAILED:
				HBaseRegionBlocker.getBlocker().addBlockedTarget(newValue.getRowKeyList().getShardKey());
			break;
			}
			throw nce;
		}				
	}

	@Override
	public int updateCacheValue(CacheValue newValue) throws NosqlCacheException {
		gLogger.debug("updateCacheValue :"+ newValue.toString());
		if(HBaseRegionBlocker.getBlocker().hasBlockedShard(newValue.getRowKeyList().getShardKey())){			
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"Failed Shard Key is "+newValue.getRowKeyList().getShardKey()});
		}
		try{
			return mHbaseConnection.updateCacheValue(newValue);			
		}
		catch(NosqlCacheException nce){		
			switch(nce.getErrorCode()){
			case NosqlCacheException.ECODE_HBASE_REGION_FAILED:
				HBaseRegionBlocker.getBlocker().addBlockedTarget(newValue.getRowKeyList().getShardKey());
			break;
			}
			throw nce;
		}
	}

	@Override
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions)	throws NosqlCacheException {
		gLogger.debug("updateCurrentVersion :"+ newVersions.toString());
		// Stays 0 unless the HBase call or the backup write returns a count.
		int rtnValue = 0;
		boolean needToUpdateIntoSecondaryRepository = false; 
		// refuse the update if any shard of the versions is blocked
		for( VersionTuple version : newVersions.getHbaseVersionTuples()){
			if(HBaseRegionBlocker.getBlocker().hasBlockedShard(version.getShardKey())){				
				throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"Failed Shard Key is "+version.getShardKey()});
			}
		}
		
		// A shard refused by the blocker above throws before this try, so that case skips the
		// backup write.
		try{
			rtnValue = mHbaseConnection.updateCurrentVersion(newVersions);			
		}
		catch(NosqlCacheException nce){		
			switch(nce.getErrorCode()){
			case NosqlCacheException.ECODE_HBASE_REGION_FAILED:
			  for( VersionTuple version : newVersions.getHbaseVersionTuples()){
			    HBaseRegionBlocker.getBlocker().addBlockedTarget(version.getShardKey());
			  }
			break;
			}
			needToUpdateIntoSecondaryRepository = true;
			throw nce;
		}
		catch(Exception e){
			gLogger.warn("Unexpected failure.", e);
			needToUpdateIntoSecondaryRepository = true;
		}finally{
			// on failure, the versions are written to the backup repository
			if(needToUpdateIntoSecondaryRepository){
				rtnValue = BackupRepository.getDefaultBackupRepository().updateCurrentVersion(newVersions);
			}
		}
		
		
		return rtnValue;
	}

	@Override
	public void close() {
		if(mHbaseConnection!=null){
			mHbaseConnection.close();
		}		
	}

	@Override
	public void markUnavaliable(CacheValue newValue) throws NosqlCacheException {
		gLogger.debug("markUnavaliable :"+ newValue.toString());
		if(HBaseRegionBlocker.getBlocker().hasBlockedShard(newValue.getRowKeyList().getShardKey())){			
			throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"Failed Shard Key is "+newValue.getRowKeyList().getShardKey()});
		}
		
		try{
			mHbaseConnection.markUnavaliable(newValue);
			return ;			
		}
		catch(NosqlCacheException nce){		
			switch(nce.getErrorCode()){
			case NosqlCacheException.ECODE_HBASE_REGION_FAILED:
				HBaseRegionBlocker.getBlocker().addBlockedTarget(newValue.getRowKeyList().getShardKey());
			break;
			}
			throw nce;
		}
		
	}

	@Override
	public int createCurrentVersion(VersionUpdateCheckKey newVersions)	throws NosqlCacheException {
		gLogger.debug("createCurrentVersion :"+ newVersions.toString());
		for( VersionTuple version : newVersions.getHbaseVersionTuples()){
			if(HBaseRegionBlocker.getBlocker().hasBlockedShard(version.getShardKey())){				
				throw new NosqlCacheException(NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"Failed Shard Key is "+version.getShardKey()});
			}
		}
	
	
		try{
			return mHbaseConnection.createCurrentVersion(newVersions);			
		}
		catch(NosqlCacheException nce){		
			switch(nce.getErrorCode()){
			case NosqlCacheException.ECODE_HBASE_REGION_FAILED:
			  for( VersionTuple version : newVersions.getHbaseVersionTuples()){
			    HBaseRegionBlocker.getBlocker().addBlockedTarget(version.getShardKey());
			  }
			break;
			}
			throw nce;
		}
	}

	@Deprecated
	public void deleteRow(RowKeyList rowKey) throws NosqlCacheException{
		// Goes straight to the wrapped connection, with no blocker check and no shard blocking on
		// failure.
		mHbaseConnection.deleteRow(rowKey);
	}
	
	public String getLastHostName() {
		return  mLastHostName;
	}
	
	public void setLastHostName(String lastHostName) {
		mLastHostName = lastHostName;
	}
		
}
