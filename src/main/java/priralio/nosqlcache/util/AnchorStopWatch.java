/*
 * Records labelled lap times for one method run as lines of text. start builds a format prefix
 * from the method name, the thread id and the unit, and takes the start time. Each elapsed call
 * appends the time since the previous mark, and stop appends the total from start to the last
 * mark. toString returns everything appended so far. start must be called before elapsed or stop,
 * because it sets the prefix and the start time.
 */
package priralio.nosqlcache.util;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

public class AnchorStopWatch {
	public static enum CheckType {
		MICRO(0),
		MILLI(1),
		NANO(2)
		;
		/**
		 * Holds the number passed to the constant; getValue returns it, but nothing in this class
		 * reads it.
		 */
		private int mCheckType;
		private CheckType(int checkType) {
			mCheckType = checkType;
		}
		
		public int getValue() {
			return mCheckType;
		}
	}
	
	private String mPrefix;
	private long mStartTime;
	private long mPrevMarkTime;
	private long mLastMarkTime;
	/**
	 * Text accumulates across every start/stop cycle on the same instance and is never cleared;
	 * each start first adds a blank line.
	 */
	private StrBuilder mStrBuilder = new StrBuilder();
	private CheckType mCheckType;
	/**
	 * The defaults of 1000 and "us" serve MICRO: nanoTime readings divided by 1000 give
	 * microseconds.
	 */
	private long mDivideValue = 1000L;
	private String mUnit = "us";
	/**
	 * When true, times come from currentTimeMillis; otherwise they come from nanoTime.
	 */
	private boolean isMilliTime = false;
	
	/*
	 * micro를 기본 단위로 정함
	 */
	public AnchorStopWatch() {
		mCheckType = CheckType.MICRO;
		initialize();
	}
	
	/**
	 * 
	 * @param checkType 시간 측정 단위
	 */
	public AnchorStopWatch(CheckType checkType) {
		this.mCheckType = checkType;
		initialize();
	}
	
	/**
	 * MICRO has no case here, so it keeps the field defaults. MILLI and NANO set the divisor to 1,
	 * because their clock is already in the wanted unit.
	 */
	private void initialize() {
		switch(mCheckType) {
			case MILLI:
				isMilliTime = true;
				mDivideValue = 1L;
				mUnit = "ms";
				break;
			case NANO:
				mDivideValue = 1L;
				mUnit = "nano";
				break;
		}
	}
	
	public void start(String methodName) {
		// Has two %s slots, the first for the label and the second for the time, e.g.
		// start("load") in MICRO gives "[load %s][Thread ID:7] [%s us]".
		mPrefix = new StringBuilder().append("[")
										.append(methodName)
										.append(" %s]")
										.append("[Thread ID:")
										.append(Thread.currentThread().getId())
										.append("] [%s ")
										.append(mUnit)
										.append("]")
										.toString();
		
		mStartTime = isMilliTime ? System.currentTimeMillis() : System.nanoTime();
		mPrevMarkTime = mStartTime;
		mLastMarkTime = 0;
		// The first line always shows label t00 and time 0.
		mStrBuilder.appendNewLine().appendln(String.format(mPrefix, getFormatIndex(0), mLastMarkTime));
	}
	
	public void elapsed(int index) {
		elapsed(index, "");
	}
	
	public void elapsed(int index, String str) {
		mLastMarkTime = isMilliTime ? System.currentTimeMillis() : System.nanoTime();
		// str is joined to the prefix before formatting, so any % in str is read as format syntax.
		// Example in MICRO: marks 5,000,000 ns apart print 5000.
		mStrBuilder.appendln(String.format(mPrefix + str, getFormatIndex(index), (mLastMarkTime-mPrevMarkTime) / mDivideValue));
		mPrevMarkTime = mLastMarkTime;
	}
	
	public long stop() {
		// A value of 0 means no elapsed call has run since start, so the current time is taken.
		// Otherwise the total ends at the last elapsed mark, not at this call.
		if (0 == mLastMarkTime) {
			mLastMarkTime = isMilliTime ? System.currentTimeMillis() : System.nanoTime();
		}
		
		long resultTime = (mLastMarkTime-mStartTime) / mDivideValue;
		mStrBuilder.appendln(String.format(mPrefix, "TotalElaspedTime", resultTime));
		
		return resultTime;
	}
	
	@Override
	public String toString() {
		return mStrBuilder.toString();		
	}

	private String getFormatIndex(int index) {
		// Left-pads the index to two digits: 3 gives "t03", and 123 stays "t123".
		return "t" + StringUtils.leftPad(String.valueOf(index), 2, "0");
	}
}
