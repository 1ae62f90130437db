/*
 * Builds VersionUpdateCheckKey through its one-, two- and three-string constructors, one call with
 * a null second argument, and then clears each key. The test passes as long as none of these calls
 * throws NosqlCacheException.
 */
package priralio.test.nosqlcache;

import junit.framework.Assert;

import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;

import org.junit.Test;

public class TestVersionUpdateCheckKey {
	@Test
	public void testVersionUpdateCheckKeyContructor1() {
		try {
	        VersionUpdateCheckKey versionCheckKey0 = new VersionUpdateCheckKey("PPP");
	        VersionUpdateCheckKey versionCheckKey1 = new VersionUpdateCheckKey("PPP", null);
	        VersionUpdateCheckKey versionCheckKey2 = new VersionUpdateCheckKey("PPP", "AAA");
	        VersionUpdateCheckKey versionCheckKey3 = new VersionUpdateCheckKey("PPP", "AAA", "BBB");
	        
	        // clear is called on every key, so the test also covers clearing a key built by each
	        // constructor.
	        versionCheckKey0.clear();
	        versionCheckKey1.clear();
	        versionCheckKey2.clear();
	        versionCheckKey3.clear();
	        
			Assert.assertTrue(true);
		} catch (NosqlCacheException e) {
			Assert.assertTrue(false);
		}
	}
}
