/*
 * Wraps a real HBase connection so tests can simulate region outages by shard. Static methods keep
 * a lock-guarded list of scheduled outages that every instance shares. Each overridden data or
 * version operation first checks its shard keys against that list. On a hit it throws
 * NosqlCacheException with ECODE_HBASE_REGION_FAILED; otherwise it delegates to the superclass.
 * Tests schedule outages with addRegionFailNode, set their length with setFailPeriod and reset
 * them with clearRegionFailNode.
 */
package priralio.test.nosqlcache.hbase.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import priralio.nosqlcache.CacheValue;
import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionTuple;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.HBaseConnection;
import priralio.nosqlcache.stat.CacheStatType;

import org.apache.hadoop.hbase.client.HTableInterface;

public class TestHBaseConnection extends HBaseConnection {

	/**
	 * When true, updateCurrentVersion fails on every call, before any shard is checked; no other
	 * method reads this flag.
	 */
	public static boolean isBlocking = false;
	
	/**
	 * One scheduled outage: nodeNumber is the shard remainder it targets, and failTime is the
	 * absolute millisecond at which the outage starts.
	 */
	static class RegionFailNode {
		int nodeNumber;
		long failTime;
		public RegionFailNode(int nodeNum, long failTime) {
			this.nodeNumber = nodeNum;
			this.failTime = failTime;
		}
	}
	
	/**
	 * Length in milliseconds of each outage after its start time; it is also the age past which an
	 * entry is dropped from gFailedNode.
	 */
	private static int gFailPeriod = 5000;
	/**
	 * Shard keys map to nodes modulo this count, so non-negative keys land on nodes 0 to 4.
	 */
	private static int gMaxShard = 5;	
	/**
	 * Outages shared by all instances and guarded by gReadWriteLock; even lookups take the write
	 * lock, because isFailedNode prunes this list.
	 */
	private static List<RegionFailNode> gFailedNode = new ArrayList<RegionFailNode>();
	private static ReentrantReadWriteLock gReadWriteLock = new ReentrantReadWriteLock();
	/**
	 * Gathers expired entries so they can be removed after the loop, since removing inside the
	 * for-each would throw ConcurrentModificationException.
	 */
	private static List<RegionFailNode> gExpiredNode = new ArrayList<RegionFailNode>();
	
	
	/**
	 * The shard key must be a decimal integer string, or Integer.parseInt throws
	 * NumberFormatException; for example "12" maps to node 2.
	 */
	public static int getNodeNumberFromShardKey(String shardKey) {
		int numShardKey = Integer.parseInt(shardKey);
		return numShardKey % gMaxShard;
	}
	
	/**
	 * failTime is a delay from now, not an absolute time: calling with (3, 1000) makes node 3 fail
	 * from one second from now until gFailPeriod milliseconds after that.
	 */
	public static void addRegionFailNode(int nodeNum, long failTime) {
		ReentrantReadWriteLock.WriteLock writeLock = null;
		try {
			writeLock = gReadWriteLock.writeLock();
			writeLock.lock();
			gFailedNode.add(new RegionFailNode(nodeNum, System.currentTimeMillis()+failTime));
		} finally {
			if (writeLock != null) 
				writeLock.unlock();
		}
	}
	
	public static void clearRegionFailNode() {
		ReentrantReadWriteLock.WriteLock writeLock = null;
		try {
			writeLock = gReadWriteLock.writeLock();
			writeLock.lock();
			gFailedNode.clear();
		} finally {
			if (writeLock != null) 
				writeLock.unlock();
		}
	}
	
	public static void setFailPeriod(int milli) {
		gFailPeriod = milli;
	}
	
	/**
	 * Example with gFailPeriod 5000 and an entry for node 2 that starts at T: shard "7" reports
	 * failure for times in (T, T+5000]; after that the entry is pruned and later calls return
	 * false.
	 */
	public static boolean isFailedNode(String shardKey) {
		boolean isFailed = false;
		int nodeNum = getNodeNumberFromShardKey(shardKey);
		ReentrantReadWriteLock.WriteLock writeLock = null;
		try {
			writeLock = gReadWriteLock.writeLock();
			writeLock.lock();
			long currentTime = System.currentTimeMillis();
			for (RegionFailNode node : gFailedNode) {
				// An expired entry is skipped even when its node matches.
				if ((currentTime - node.failTime) > gFailPeriod) {
					gExpiredNode.add(node);
					continue;
				}
				// The comparison is strictly after the start time, so an entry added with a
				// positive delay is not failing yet.
				if ((currentTime > node.failTime) && (node.nodeNumber == nodeNum)) {
					isFailed = true;
				}
			}
			gFailedNode.removeAll(gExpiredNode);
		} finally {
			if (writeLock != null) 
				writeLock.unlock();
		}
		return isFailed;
	}
	
	public TestHBaseConnection(HTableInterface hbaseTable){
		super(hbaseTable);
	}
	public TestHBaseConnection(){
	}

	/**
	 * Each override below throws before delegating, so a call on a failed shard never reaches the
	 * real table.
	 */
	@Override
	public CacheValue getCacheValue(RowKeyList resultKeys)
			throws NosqlCacheException {
		if (isFailedNode(resultKeys.getShardKey())) {
			throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
		}
		return super.getCacheValue(resultKeys);
	}

	@Override
	public int updateCacheValue(CacheValue newValue)
			throws NosqlCacheException {
		if (isFailedNode(newValue.getRowKeyList().getShardKey())) {
			throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
		}		
		return super.updateCacheValue(newValue);
	}

	@Override
	public void increaseUsageCount(CacheValue newValue)
			throws NosqlCacheException {
		if (isFailedNode(newValue.getRowKeyList().getShardKey())) {
			throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
		}		
		super.increaseUsageCount(newValue);
	}

	@Override
	public void closeRealConnection(){
		super.closeRealConnection();
	}

	@Override
	public VersionUpdateCheckKey getCurrentVersion(
			VersionUpdateCheckKey checkKeys) throws NosqlCacheException {
		// One failed shard among the tuples is enough to fail the whole call.
		for (VersionTuple version : checkKeys.getHbaseVersionTuples()) {
			if (isFailedNode(version.getShardKey())) {
				throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
			}			
		}
		return super.getCurrentVersion(checkKeys);
	}

	@Override
	public int updateCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
		
		if(isBlocking) {
			throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
		}
		for (VersionTuple version : newVersions.getHbaseVersionTuples()) {
			if (isFailedNode(version.getShardKey())) {
				throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
			}			
		}
		return super.updateCurrentVersion(newVersions);
	}

	@Override
	public void markUnavaliable(CacheValue newValue) throws NosqlCacheException {
		if (isFailedNode(newValue.getRowKeyList().getShardKey())) {
			throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
		}		
		super.markUnavaliable(newValue);
	}

	@Override
	public int createCurrentVersion(VersionUpdateCheckKey newVersions)
			throws NosqlCacheException {
		for (VersionTuple version : newVersions.getHbaseVersionTuples()) {
			if (isFailedNode(version.getShardKey())) {
				throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
			}			
		}		
		return super.createCurrentVersion(newVersions);
	}
	
	@Override
	public void updateStatstic(CacheStatType statType, RowKeyList rowKeys) throws NosqlCacheException {
		if (isFailedNode(rowKeys.getShardKey())) {
			throw new NosqlCacheException(new IOException(),NosqlCacheException.ECODE_HBASE_REGION_FAILED,new String[]{"TEST FAILURE"});
		}				
		super.updateStatstic(statType, rowKeys);
	}
	
}
