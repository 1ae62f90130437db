package priralio.test.nosqlcache.util;

import priralio.nosqlcache.log.CLogger;

import org.junit.Test;
import org.slf4j.Logger;

/**
 * Asserts nothing. The result is read from the enabled flags printed to the console.
 */
public class CloggerTest {
	
	@Test
	public void testConfigureLogger() {
		// The logger under "priralio.nosqlcache" is expected to show its debug message.
		Logger logger = CLogger.getLogger("priralio.nosqlcache");
		System.out.println("Debug enabled:" + logger.isDebugEnabled());
		System.out.println("Info enabled:" + logger.isInfoEnabled());
		System.out.println("Warn enabled:" + logger.isWarnEnabled());
		System.out.println("Error enabled:" + logger.isErrorEnabled());
	
		logger.debug("In uplus.nosqlcache package, the message of debug log can be seen.!!!");
		
		// A different top-level name, so this logger does not inherit settings from the
		// "priralio.nosqlcache" logger. Its debug message is expected to be hidden.
		Logger logger2 = CLogger.getLogger("priralio2.nosqlcache");
		System.out.println("Debug enabled:" + logger2.isDebugEnabled());
		System.out.println("Info enabled:" + logger2.isInfoEnabled());
		System.out.println("Warn enabled:" + logger2.isWarnEnabled());
		System.out.println("Error enabled:" + logger2.isErrorEnabled());
	
		logger2.debug("In uplus.test package, the message of debug log shouldn't be seen.!!!");
	}
}
