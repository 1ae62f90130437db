/*
 * Checks how many conditions addRowKeys records, that addVersionTuple rejects an unmapped table
 * name with ECODE_COMMON_NO_MAPPED_TABLE and accepts a mapped one, and which sql ids
 * ResponseManager reports as checked.
 */
package priralio.test.nosqlcache;

import junit.framework.Assert;

import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.util.ResponseManager;

import org.junit.Test;

public class RowKeyTest {	
	@Test
	public void testRowKeyConstructor() {
		RowKeyList list = new RowKeyList();
		// Three arguments; the null one stays a condition, so each condition keeps its position
		// in the key.
		list.addRowKeys("abc", "def", null);
		
		org.junit.Assert.assertEquals(3, list.getConiditions().size());
	}


	@Test
	public void testValidationCheckWithInvalidTableName() {
		try {
	        VersionUpdateCheckKey versionKeys = new VersionUpdateCheckKey();
	        versionKeys.addVersionTuple("NO_TABLE", null);
	        // This line runs only if addVersionTuple did not throw, so reaching it fails the test.
	        Assert.assertTrue(false);
		} catch (NosqlCacheException nce) {
			nce.printStackTrace();
			Assert.assertTrue(nce.getErrorCode() == NosqlCacheException.ECODE_COMMON_NO_MAPPED_TABLE);	
		}
	}
	
	@Test
	public void testValidationCheckWithValidTableName() {
		try {
	        VersionUpdateCheckKey versionKeys = new VersionUpdateCheckKey();
	        versionKeys.addVersionTuple("PT_VO_WATCH_HISTORY", null);
		} catch (NosqlCacheException nce) {
			// Any NosqlCacheException for the mapped table name fails the test.
			Assert.assertTrue(false);	
		}
		Assert.assertTrue(true);
	}	
	
	@Test
	public void testHoya() {
		// The first two ids end in _0000 and are expected to match. The third id differs only in
		// ending with _001 and is expected not to match.
		org.junit.Assert.assertTrue(ResponseManager.getInstance().isCheckingSqlId("getCTVContEpisode_selectInfoImage_20150619_0000"));
		org.junit.Assert.assertTrue(ResponseManager.getInstance().isCheckingSqlId("lgvod178_20150619_0000"));
		org.junit.Assert.assertFalse(ResponseManager.getInstance().isCheckingSqlId("lgvod178_20150619_001"));
		
	}
}
