/*
 * Sets whether the period or the SQL id comes first in a statistics row key.
 */
package priralio.nosqlcache.stat;

public enum CacheStatConditionOrder {
	TIME("T"),
	SQLID("S");
	
	String code;
	
	CacheStatConditionOrder(String code) {
		this.code = code;
	}
	
	public String code() {
		return code;
	}
}
