/*
 * Holds one JUnit test for Redis bucket and row statistics, whose body is empty, so it always
 * passes.
 */
package priralio.test.nosqlcache.stat;

import org.junit.Test;

public class CacheStatBuilderTest {

	@Test
	public void testGetStatisticsBucketAndRowsForRedis() {
	}
}
