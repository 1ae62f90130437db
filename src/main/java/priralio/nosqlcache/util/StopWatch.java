/*
 * Times intervals in milliseconds with currentTimeMillis, keeping the last interval plus a running
 * sum and count for an average. Each interval needs start then stop. printStat logs both values at
 * debug level.
 */
package priralio.nosqlcache.util;

import ch.qos.logback.classic.Logger;

import priralio.nosqlcache.log.CLogger;

/**
 * This class is to measure the elapsed time between start and stop in milliseconds.
 */

public class StopWatch {
	long start = 0;
	long end   = 0;
	long elaspedTime = 0;
	long elaspedTimeTotal = 0;
	long countTotal = 0;

	public void start() {
		this.start = System.currentTimeMillis();
	}

	public void stop() {
		// A stop with no start since the last stop or reset is ignored and not counted.
		if (start == 0) {
			return ;
		}

		end = System.currentTimeMillis();
		elaspedTime = end - start;
		elaspedTimeTotal += elaspedTime;
		countTotal += 1;

		// Clearing start makes a repeated stop a no-op.
		start = 0;
	}

	public void reset() {
		countTotal = 0;
		elaspedTime = elaspedTimeTotal = start = end = 0;
	}

	public long getElaspedTime() {
		return this.elaspedTime;
	}

	public long getAverageElaspedTime() {
		if (countTotal != 0) {
			// Integer division: intervals of 10 and 15 ms average to 12.
			return elaspedTimeTotal/countTotal;
		}
		else {
			return 0;
		}
	}

	public void printStat() {
		Logger logger = CLogger.getLogger();
		logger.debug(	"Elasped Time:" + getElaspedTime() +
					" Average Elasped Time:" + getAverageElaspedTime());
	}
}
