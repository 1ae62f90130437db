/*
 * Writes the same four messages, at debug, info, warn and error level, through the logger from
 * CLogger in three tests: a 101-round burst, a 100001-round burst, and a run timed by the clock.
 * Nothing is asserted, so only the log output shows the result.
 */
package priralio.test.nosqlcache;

import java.util.Date;

import priralio.nosqlcache.log.CLogger;

import org.junit.Test;
import org.slf4j.Logger;

public class LogTest {
	@Test
	public void testLogFileAppend() {
		Logger logger = CLogger.getLogger();
		
		int cnt = 0;
		
		// The body runs before ++cnt <= 100 is tested, so cnt takes each value from 0 to 100,
		// which gives 101 rounds.
		do {
			
			logger.debug("debug messages.");
			logger.info("info messages.");
			logger.warn("warn messages.");
			logger.error("eror messages.");
			
		} while (++cnt <= 100);
	}
	

	@Test
	public void testLogRollingFileAppend() {
		Logger logger = CLogger.getLogger();
		
		int cnt = 0;
		
		// The same loop with a bound of 100000 gives 100001 rounds of four messages.
		do {
			
			logger.debug("debug messages.");
			logger.info("info messages.");
			logger.warn("warn messages.");
			logger.error("eror messages.");
			
		} while (++cnt <= 100000);
	}
	

	@Test
	public void testLogTimeBasedRollingFileAppend() {
		Logger logger = CLogger.getLogger();//CLogger 클래스를 통해서 slf4j 로거를 가져옴
		Date date = new Date();
		int startMin = date.getMinutes();
		//분이 바뀔 때까지 1초 간격으로 로그를 남김
		while (true) {
			logger.debug("debug messages.");
			logger.info("info messages.");
			logger.warn("warn messages.");
			logger.error("eror messages.");
			
			Date newDate = new Date();
			
			// Only the minute field is compared, so the run ends at the next minute change, after
			// at most about 60 one-second rounds.
			if (startMin != newDate.getMinutes()) {
				break;
			}

			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {}
		}		
	}
}
