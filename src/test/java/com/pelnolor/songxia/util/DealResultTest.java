/*
 * Calls DealResult.processResult with a command name, an MCResult and a queue time, then looks at
 * the upload queue through SyncPage. A successful result with a named command removes only the row
 * of that time, and a blank name removes nothing. A failed result leaves its row queued and
 * records the server's text in ErrorString.
 */
package com.pelnolor.songxia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.datasyn.SyncPage;
import com.pelnolor.ssdl.db.DBService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DealResult.processResult, which the sync calls for an upload the server took. */
@RunWith(RobolectricTestRunner.class)
public class DealResultTest {

	@Test
	public void aNamedCommandDropsOnlyTheQueueRowOfItsTimeAndABlankOneDropsNone() throws Exception {
		// Signs in before queueing, so the queue rows exist for a signed-in user.
		SyncPage.signedIn();
		SyncPage.queueRow("1700000000001", "ExeMsgP", "SaveWorkOrder", "{}");
		SyncPage.queueRow("1700000000002", "ExeMsgP", "SaveWorkOrder", "{}");
		MCResult taken = new MCResult();
		// A true MCState marks the upload as taken by the server.
		taken.setMCState(true);

		// The blank command name leaves the row in place even though the result succeeded.
		DealResult.processResult("", taken, "1700000000001");
		assertNotNull(SyncPage.queued("1700000000001"));
		DealResult.processResult("SaveWorkOrder", taken, "1700000000001");
		assertNull(SyncPage.queued("1700000000001"));
		assertNotNull(SyncPage.queued("1700000000002"));
	}

	@Test
	public void aFailedUploadStaysQueuedWithTheServersText() throws Exception {
		SyncPage.signedIn();
		SyncPage.queueRow("1700000000003", "ExeMsgP", "SaveWorkOrder", "{}");
		MCResult failed = new MCResult();
		// MCState is left unset and only the server's text is set.
		failed.setMCValue("工单已关闭");

		DealResult.processResult("SaveWorkOrder", failed, "1700000000003");
		// Polls for up to 5000 ms; the lambda gives null until the row still has IsUpload 0 and a
		// non-empty ErrorString.
		assertEquals("[{\"ErrorString\":\"工单已关闭\"}]", SyncPage.waitFor(() -> {
			String row = DBService.getInstance().sqlRequest(DBService.query, "select ErrorString from WorkOrder_Commit"
					+ " where Time = ? and IsUpload = 0 and ErrorString <> ''", Arrays.asList("1700000000003")).getMCValue();
			return row == null || row.isEmpty() ? null : row;
		}, 5000));
	}
}
