/*
 * Sets how many leading digits of yyyyMMddHH a row key keeps.
 */
package priralio.nosqlcache.stat;

public enum CacheStatPeriod {
	HOUR("H"),
	DAY("D"),
	MONTH("M"),
	YEAR("Y");
	
	String code;
	
	CacheStatPeriod(String code) {
		this.code = code;
	}
	
	public String code() {
		return code;
	}
}
