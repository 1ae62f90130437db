/*
 * Tracks which shard keys are blocked after a region failure, storing the millisecond time each
 * key was last marked. A key stays blocked until the current retry interval has passed since that
 * time, and expired entries are dropped lazily during lookups. blockAll switches to the full-down
 * interval and marks keys "00" to "99", while unBlockAll clears every entry and switches back to
 * the half-down interval. The map is guarded by a read/write lock; the static interval fields are
 * read and written outside it.
 */
package priralio.nosqlcache.hbase;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.ConfigurationChangeListener;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;
import priralio.nosqlcache.log.CLogger;
import priralio.nosqlcache.util.FinalWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class HBaseRegionBlocker implements ConfigurationChangeListener {
	static final Logger gLogger = CLogger.getLogger(HBaseRegionBlocker.class);
	/**
	 * Created once under the class lock; later callers skip the lock by reading the holder into a
	 * local.
	 */
	static FinalWrapper<HBaseRegionBlocker> singletone = null;
  private static int sHbaseRegionRetryIntervalAtHalfDownSec = Configuration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec();
  private static int sHbaseRegionRetryIntervalAtFullDownSec = Configuration.getInstance().getHbaseRegionRetryIntervalAtFullDownSec();
  
  /**
   * Starts at the half-down value and only changes in blockAll and unBlockAll.
   */
  private static int sCurrentRetryIntervalSec = Configuration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec();
  
	public static HBaseRegionBlocker getBlocker(){
		FinalWrapper<HBaseRegionBlocker> holder = singletone;
		if(holder == null){
			synchronized (HBaseRegionBlocker.class) {
				if(singletone == null){
					singletone = new FinalWrapper<HBaseRegionBlocker>( new HBaseRegionBlocker()  );
				}
				holder = singletone;
			}				
		}
		return holder.value;
	}
	
	HashMap<String,Long> blockingStartTimes = new HashMap<String,Long>();
	ReentrantReadWriteLock readWriteLock= new ReentrantReadWriteLock();
	
	private HBaseRegionBlocker(){
		RuntimeAdaptableConfiguration.getInstance().addConfigurationChangeListener(this);	
	}

	/**
	 * Only the two configured intervals are refreshed. The current interval keeps its value until
	 * the next blockAll or unBlockAll switch picks up the new setting.
	 */
	@Override
	public void updateConfigurations() {
	  int hbaseRegionRetryIntervalAtHalfDownSec = RuntimeAdaptableConfiguration.getInstance().getHbaseRegionRetryIntervalAtHalfDownSec();
	  int hbaseRegionRetryIntervalAtFullDownSec = RuntimeAdaptableConfiguration.getInstance().getHbaseRegionRetryIntervalAtFullDownSec();
    if (sHbaseRegionRetryIntervalAtHalfDownSec != hbaseRegionRetryIntervalAtHalfDownSec) {
      sHbaseRegionRetryIntervalAtHalfDownSec = hbaseRegionRetryIntervalAtHalfDownSec;
    }
    if (sHbaseRegionRetryIntervalAtFullDownSec != hbaseRegionRetryIntervalAtFullDownSec) {
      sHbaseRegionRetryIntervalAtFullDownSec = hbaseRegionRetryIntervalAtFullDownSec;
    }
	}

  public boolean hasBlockedShard(String... shardKeys) {
			long curTime = System.currentTimeMillis();
			boolean hasBlockedTarget = false;
			Vector<String> cleanupList = new Vector<String>();
			ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
			try{
				readLock.lock();			
				for( String shardKey : shardKeys){
					if(blockingStartTimes.containsKey(shardKey)){
						// Example with a 30 sec interval: a key marked at time T is blocked for
						// lookups up to T+29,999 ms and counts as expired from T+30,000 ms.
						long blockedTime = curTime - blockingStartTimes.get(shardKey);
						if(blockedTime < sCurrentRetryIntervalSec * 1000 ){
							hasBlockedTarget = true ;
							// Stopping at the first blocked key means expired keys later in the
							// arguments are not queued for cleanup on this call.
							break;
						}else{
							// blocking expired, drop it below under the write lock
							cleanupList.add(shardKey);
						}
					}
				}
			}finally{
				readLock.unlock();
			}
			// A read lock cannot be upgraded to the write lock, so it is released first and expiry
			// is checked again in cleanupBlocking.
			if(cleanupList.size()>0){
				   ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
				try{
						writeLock.lock();
						cleanupBlocking(cleanupList);
				}finally{
					writeLock.unlock();
				}
			}
			return hasBlockedTarget;
	}
	
	

	/**
	 * Caller must hold the write lock, since the map is a plain HashMap.
	 */
	protected void cleanupBlocking(List<String> shardKeys){					
		for( String shardKey : shardKeys){
			// a key blocked again since it was read as expired stays
			Long startTime = blockingStartTimes.get(shardKey);
			if(startTime != null && System.currentTimeMillis() - startTime >= sCurrentRetryIntervalSec * 1000){
				blockingStartTimes.remove(shardKey);
			}
		}
	}
	
	
	/**
	 * Restarts the clock for the key, so repeated failures extend the block. Takes the write lock,
	 * which blockAll already holds when it calls this.
	 */
	public void addBlockedTarget(String shardKey){
		ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
		try{
			writeLock.lock();
			blockingStartTimes.put(shardKey ,System.currentTimeMillis());
		}finally{
			writeLock.unlock();
		}
	}
	
	public void blockAll() {	   
    // When the current interval already equals the full-down value, the map is left alone and
    // existing block times are not refreshed.
    if (sHbaseRegionRetryIntervalAtFullDownSec != sCurrentRetryIntervalSec) {
	   ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
      try{
        writeLock.lock();
        blockingStartTimes.clear();
        // block every shard key "00".."99"
        for (int i = 0; i < 100; ++i) {
          // Pads to two digits, so 7 becomes "07" and 42 stays "42".
          String str = StringUtils.leftPad(String.valueOf(i), 2, "0");
          addBlockedTarget(str);
        }
        gLogger.info("[##### Blocking] CurrentRetryIntervalAtHalfDownSec Changed::[" + sCurrentRetryIntervalSec + " sec]" + " -> [" + sHbaseRegionRetryIntervalAtFullDownSec + " sec]");
      } finally {
        writeLock.unlock();
      }
    }
    sCurrentRetryIntervalSec = sHbaseRegionRetryIntervalAtFullDownSec;
  }

  public void unBlockAll() {
    // Clearing drops every entry, including shards blocked one by one through addBlockedTarget.
    if (sHbaseRegionRetryIntervalAtHalfDownSec != sCurrentRetryIntervalSec) {
      ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
      try{
        writeLock.lock();
        blockingStartTimes.clear();
        gLogger.info("[##### UnBlocking] CurrentRetryIntervalAtHalfDownSec Changed::[" + sCurrentRetryIntervalSec + " sec]" + " -> [" + sHbaseRegionRetryIntervalAtHalfDownSec + " sec]");
      } finally {
        writeLock.unlock();
      }
    }
    sCurrentRetryIntervalSec = sHbaseRegionRetryIntervalAtHalfDownSec;
  }
	
}
