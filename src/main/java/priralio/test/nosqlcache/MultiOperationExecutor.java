package priralio.test.nosqlcache;

public interface MultiOperationExecutor {
	/**
	 * One instance is run from many pool threads at once, so execute must tolerate concurrent
	 * calls.
	 */
	public void execute(); //멀티스레드환경에서 작업을 실행할 interface
}
