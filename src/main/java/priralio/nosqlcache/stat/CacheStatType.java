/*
 * Names the event counted, and its code appears in bucket ids and headers.
 */
package priralio.nosqlcache.stat;

public enum CacheStatType {
	BIRTH("BIR"),
	REFRESH("RFR"),
	DISABLE("DIS");
	
	String code;
	
	CacheStatType(String code) {
		this.code = code;
	}
	
	public String code() {
		return code;
	}
}
