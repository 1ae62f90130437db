/*
 * Holds one bucket id and row key pair for a statistics write, plus a count and a flag set only
 * for the extra pair that CacheStatBuilder adds for DISABLE statistics.
 */
package priralio.nosqlcache.stat;

public class CacheStatBucketRowPair {
	String bucketId;
	String rowKey;
	long count;

	/**
	 * Set to true only by CacheStatBuilder, on the extra DISABLE pair whose row key is the result
	 * key itself.
	 */
	boolean mDeleteKey = false;

	public CacheStatBucketRowPair() {
	}

	public CacheStatBucketRowPair(String bucketId, String rowKey) {
		this.bucketId = bucketId;
		this.rowKey = rowKey;
	}

	public String getBucketId() {
		return bucketId;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}

	public String getRowKey() {
		return rowKey;
	}

	public void setRowKey(String rowKey) {
		this.rowKey = rowKey;
	}

	public boolean isDeleteKey() {
		return mDeleteKey;
	}

	public void setDeleteKey(boolean deleteKey) {
		this.mDeleteKey = deleteKey;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getCount() {
		return count;
	}
}
