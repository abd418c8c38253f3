/*
 * Checks the work-order queue end to end. The page's ExecuteSQL inserts a WorkOrder_Commit row;
 * isSyn "true" starts sending at once, and TriggerSynchronization or the app's message timer sends
 * later. DataSynCommit sends an ExeMsgP row in pieces held in WorkOrder_Slices and an ExeCmdP row
 * as one command; the row goes when the server accepts and stays with an ErrorString when it
 * refuses. Tests that log in with the server and then close it leave the app offline, so pieces
 * stay stored. Checks read the local tables through SyncPage and the server's orders through its
 * query command.
 */
package com.pelnolor.ssdl.datasyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.songxia.activity.MCApp;
import com.pelnolor.ssdl.net.HttpProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The work-order queue as the page and the timer use it (ExecuteSQL's isSyn, TriggerSynchronization): ExecuteSQL queues an order in
 * WorkOrder_Commit, DataSynCommit sends it in pieces (MsgSegCmdP, then ExeMsgP) and DealResult drops the row.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSynCommitTest {

	@Before
	public void newProcess() {
		Screens.newProcess();
	}

	/**
	 * Stops the app's message timer after each test so its runs do not reach into the next test's
	 * database.
	 */
	@After
	public void stopTimer() {
		MCApp.getInstance(Screens.app()).stopMsgTimer();
	}

	/** A new work order of 10000 characters of remark, more than one 8192-byte piece. */
	static String order(String orderNo) throws Exception {
		// Builds 10000 letters cycling a..z, 'a' + i % 26: i = 27 gives 'b'.
		StringBuilder remark = new StringBuilder();
		for (int i = 0; i < 10000; i++) {
			remark.append((char) ('a' + i % 26));
		}
		// An empty FID marks a new order; with the remark the JSON exceeds one 8192-byte piece and
		// is sent as two.
		return new JSONObject().put("FID", "").put("OrderNo", orderNo).put("Title", "现场维修").put("Status", "0")
				.put("Remark", remark.toString()).toString();
	}

	/** The stand-in's work orders with that number, as its query command gives them. */
	static JSONArray serverOrders(String orderNo) throws Exception {
		// Asks the server with warrant P2001 for its orders with that OrderNo and parses the
		// message as a JSON array.
		return new JSONArray(HttpProvider.requestExeCmdP("CRM_Common", "1", "QueryWorkOrders",
				new JSONObject().put("OrderNo", orderNo).toString(), "P2001").getMCMsg().toString());
	}

	@Test
	public void anOrderQueuedWithIsSynIsSentInPiecesRunOnTheServerAndLeavesTheQueue() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			SyncPage page = SyncPage.login();
			String time = String.valueOf(System.currentTimeMillis());
			// isSyn "true" starts sending at once; a Result of "0" answers the ExecuteSQL call
			// itself, before the send ends.
			String answer = page.call("q1", "ExecuteSQL", SyncPage.queueOrder(time, "P2001", "SaveWorkOrder", order("GD-0900"), "true"));
			assertEquals("0", new JSONObject(answer).getString("Result"));

			// Polls for up to 30 s, cutting back-off short, until the queue row is gone; a timeout
			// gives null and fails.
			assertNotNull(SyncPage.waitFor(() -> queuedOrNull(time) == null, 30000));
			// The pieces of the order are deleted with the queue row.
			assertEquals(0, SyncPage.rows("select * from WorkOrder_Slices where orderTime=?", time).length());
			JSONArray onServer = serverOrders("GD-0900");
			assertEquals(1, onServer.length());
			// The remark the server holds matches the sent one character for character, so the two
			// pieces were joined in order.
			assertEquals(new JSONObject(order("GD-0900")).getString("Remark"), onServer.getJSONObject(0).getString("Remark"));
		}
	}

	@Test
	public void triggerSynchronizationWithNothingToSendOnlyShowsTheToast() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			SyncPage page = SyncPage.login();
			String time = String.valueOf(System.currentTimeMillis());
			// isSyn "false" only queues the row.
			page.call("q1", "ExecuteSQL", SyncPage.queueOrder(time, "P2001", "SaveWorkOrder", order("GD-0901"), "false"));

			// With argument "0" the call shows the toast, leaves the row at IsUpload 0, stores no
			// pieces and sends nothing.
			page.bridge.ReceiveCall("t1", "TriggerSynchronization", "0");
			assertEquals("亲，还没有需要同步的数据呢！", SyncPage.waitFor(Screens::latestToast, 5000));
			assertEquals("0", SyncPage.queued(time).getString("IsUpload"));
			assertEquals(0, SyncPage.rows("select * from WorkOrder_Slices where orderTime=?", time).length());
			assertEquals(0, serverOrders("GD-0901").length());
		}
	}

	@Test
	public void withTheServerDownTheOrderStaysQueuedAndTheTimersNextRunSendsIt() throws Exception {
		SyncPage page;
		try (ServerStandIn server = new ServerStandIn()) {
			page = SyncPage.login();
		}
		// Time is both FID and Time of the row, so it keys the queue row and its pieces.
		String time = String.valueOf(System.currentTimeMillis());
		page.call("q1", "ExecuteSQL", SyncPage.queueOrder(time, "P2001", "SaveWorkOrder", order("GD-0902"), "false"));

		// With the server closed, argument "1" answers with the count of rows left and stores the
		// order as two pieces at uploadState 0.
		String answer = page.call("t1", "TriggerSynchronization", "1");
		assertEquals("还有1条数据未同步", new JSONObject(answer).getString("value"));
		assertNotNull(SyncPage.queued(time));
		assertEquals(2, SyncPage.rows("select * from WorkOrder_Slices where orderTime=? and uploadState=0", time).length());

		try (ServerStandIn again = new ServerStandIn()) {
			// Read before startMsgTimer, so it tells whether the timer was already running from
			// earlier in the process.
			boolean running = MCApp.isMsgTimerTaskStarted;
			MCApp app = (MCApp) page.main.getApplication();
			app.startMsgTimer(app); // as the main screen does: the first run at once; nothing when it already has
			if (running) {
				new Thread(MCApp.msgTimerTask).start(); // the running timer's next run
			}
			assertNotNull(SyncPage.waitFor(() -> queuedOrNull(time) == null, 30000));
			assertEquals(1, serverOrders("GD-0902").length());
		}
	}

	@Test
	public void aPieceTheServerRefusesKeepsTheOrderQueuedAndMarked() throws Exception {
		SyncPage page;
		try (ServerStandIn server = new ServerStandIn()) {
			page = SyncPage.login();
		}
		String time = String.valueOf(System.currentTimeMillis());
		page.call("q1", "ExecuteSQL", SyncPage.queueOrder(time, "P2001", "SaveWorkOrder", order("GD-0903"), "true"));
		// the offline run has stored the pieces; then the first one is spoiled in storage
		assertNotNull(SyncPage.waitFor(() -> errorOf(time).equals("有切片数据提交失败"), 30000));
		// Replaces piece 1's stored content with a different value, so the server's content check
		// refuses it.
		SyncPage.exec("update WorkOrder_Slices set sliceContent=? where orderTime=? and sliceIndex=1", "QUJD", time);

		try (ServerStandIn again = new ServerStandIn()) {
			String answer = page.call("t1", "TriggerSynchronization", "1");
			assertEquals("还有1条数据未同步", new JSONObject(answer).getString("value"));
			JSONArray pieces = SyncPage.rows("select * from WorkOrder_Slices where orderTime=? order by sliceIndex", time);
			// The refused piece keeps the server's text and uploadState 0, while piece 2 was
			// accepted and is marked 1.
			assertEquals("切片内容校验不通过", pieces.getJSONObject(0).getString("errorMsg"));
			assertEquals("0", pieces.getJSONObject(0).getString("uploadState"));
			assertEquals("1", pieces.getJSONObject(1).getString("uploadState"));
			JSONObject row = SyncPage.queued(time);
			assertEquals("0", row.getString("IsUpload"));
			assertEquals("有切片数据提交失败", row.getString("ErrorString"));
			// The order never reaches the server while a piece is refused.
			assertEquals(0, serverOrders("GD-0903").length());
		}
	}

	@Test
	public void anExeCmdPRowGoesAsOneCommandAndARefusedOneStaysMarkedWithTheServersText() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			// Sets up the login state without screens, so only dataCommit, called directly, sends.
			SyncPage.signedIn();
			String sent = "1700000000001", refused = "1700000000002";
			SyncPage.queueRow(sent, "ExeCmdP", "SaveWorkOrder", "{\"OrderNo\":\"GD-0904\"}");
			// An unknown command name makes the server refuse the row.
			SyncPage.queueRow(refused, "ExeCmdP", "NoSuchCommand", "{}");

			DataSynCommit.getInstance(Screens.app()).dataCommit();
			// The refused row's ErrorString starts with the server's text; up to 5 s is allowed
			// for the send threads.
			assertNotNull(SyncPage.waitFor(() -> errorOf(refused).startsWith("未知命令"), 5000));
			assertNull(SyncPage.queued(sent));
			assertEquals(1, serverOrders("GD-0904").length());
			assertEquals("0", SyncPage.queued(refused).getString("IsUpload"));
		}
	}

	/**
	 * Wraps the checked exception so the lookup can serve inside a Supplier lambda.
	 */
	static JSONObject queuedOrNull(String time) {
		try {
			return SyncPage.queued(time);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives "" when the row is gone, so callers can call equals or startsWith without a null
	 * check.
	 */
	static String errorOf(String time) {
		JSONObject row = queuedOrNull(time);
		return row == null ? "" : row.optString("ErrorString");
	}
}
