/*
 * Sets how much of the SQL id goes into a statistics row key.
 */
package priralio.nosqlcache.stat;

public enum CacheStatDepth {
	SERVICE_ID_SEQ_MODIFIED_DATE("M"),
	SERVICE_ID_SEQ("S"),
	SERVICE_ID("A");
	
	String code = null;
	
	CacheStatDepth(String code) {
		this.code = code;
	}
	
	public String code() {
		return code;
	}
}
