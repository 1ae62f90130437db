/*
 * Status codes stored in cache entries to track a background result build.
 */
package priralio.nosqlcache;

public enum LongRunningExcutionStatus {
	NONE_MAKING(0),
	ON_MAKING(1),
	MAKING_FAILED(2);
	
	int status = 0;
	
	private LongRunningExcutionStatus(int _status) {
		this.status = _status;
	}
	
	public int getStatus() { return status; }
}
