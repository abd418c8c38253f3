package com.pelnolor.songxia.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.datasyn.SyncPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DealResult.processResult, which the sync calls for an upload the server took. */
@RunWith(RobolectricTestRunner.class)
public class DealResultTest {

	@Test
	public void aNamedCommandDropsOnlyTheQueueRowOfItsTimeAndABlankOneDropsNone() throws Exception {
		SyncPage.signedIn();
		SyncPage.queueRow("1700000000001", "ExeMsgP", "SaveWorkOrder", "{}");
		SyncPage.queueRow("1700000000002", "ExeMsgP", "SaveWorkOrder", "{}");
		MCResult taken = new MCResult();
		taken.setMCState(true);

		DealResult.processResult("", taken, "1700000000001");
		assertNotNull(SyncPage.queued("1700000000001"));
		DealResult.processResult("SaveWorkOrder", taken, "1700000000001");
		assertNull(SyncPage.queued("1700000000001"));
		assertNotNull(SyncPage.queued("1700000000002"));
	}
}
