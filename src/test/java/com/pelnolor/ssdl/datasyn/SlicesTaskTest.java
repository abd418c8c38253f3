/*
 * Runs SlicesTask directly on a thread, as DataSynCommit does, against an order file named by
 * time, to reach the branches one queue run rarely hits. The handler keeps only messages for this
 * test's time, so answers counts what each run reported. run waits for the task while cutting its
 * back-off short, then drains the main looper so its posted answers arrive. Each test sets up
 * stored pieces, with the server down or changed in the database, then runs again with a
 * ServerStandIn and checks the pieces table, the queue row's ErrorString and the answers.
 */
package com.pelnolor.ssdl.datasyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.net.HttpProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SlicesTask's branches: resuming stored pieces, pieces the server lost, a refused piece, pieces missing from
 * storage, and a permanent refusal of the final command. Each run answers on its handler with 4129 and an
 * MCResult, or not at all.
 */
@RunWith(RobolectricTestRunner.class)
public class SlicesTaskTest {
	/**
	 * A new test instance per test gives each test its own time, which names the order file, the
	 * queue row's Time and the pieces' orderTime.
	 */
	private final String time = String.valueOf(System.currentTimeMillis() - 60000);
	private final List<MCResult> answers = new ArrayList<MCResult>();
	/**
	 * The handler runs on the main looper, so answers fill only when run idles that looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages for other orders, or of another kind, are ignored.
			if (msg.what == AccessServer.havetongbu && time.equals(msg.getData().getString("time"))) {
				answers.add((MCResult) msg.obj);
			}
		}
	};

	@Before
	public void signIn() throws Exception {
		SyncPage.signedIn();
	}

	/** Writes the order file and runs one SlicesTask for it, as DataSynCommit does, then delivers its answers. */
	private void run(String warrant) throws Exception {
		// The file named by time in the app's files dir holds the order JSON, like the file
		// DataSynCommit hands the task.
		File file = new File(Screens.app().getFilesDir(), time);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(DataSynCommitTest.order("GD-0910").getBytes("UTF-8"));
		}
		Thread task = new Thread(new SlicesTask(Screens.app(), "SaveWorkOrder", file.getPath(), warrant, time, "ExeMsgP",
				"CRM_Common", "1", handler));
		task.start();
		// Joins in 50 ms steps and wakes the task each time it sleeps in randomSleep, so a failed
		// piece costs no 5 to 30 s wait.
		while (task.isAlive()) {
			SyncPage.cutBackOff();
			task.join(50);
		}
		// Delivers the messages the task posted to the handler.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONArray pieces() throws Exception {
		return SyncPage.rows("select * from WorkOrder_Slices where orderTime=? order by sliceIndex", time);
	}

	/** With the server down the two pieces stay stored at state 0; piece 2 is then marked sent, as if the server lost it. */
	private void storePiecesAndLoseTheSecond() throws Exception {
		run("P2001");
		assertEquals(2, pieces().length());
		// With no server the run posts no answer and leaves the two pieces stored.
		assertTrue(answers.isEmpty());
		// Marking piece 2 sent, though the server never got it, makes the server report it missing
		// on the next run.
		SyncPage.exec("update WorkOrder_Slices set uploadState=1 where orderTime=? and sliceIndex=2", time);
	}

	@Test
	public void piecesTheServerLostAreSentAgainUnderTheSameSign() throws Exception {
		storePiecesAndLoseTheSecond();
		// Piece 1's msgSign is read before sending, to check that the resend reuses it.
		String sign = pieces().getJSONObject(0).getString("msgSign");
		try (ServerStandIn server = new ServerStandIn()) {
			run("P2001");
			assertEquals(1, answers.size());
			assertFalse(answers.get(0).isMCState());
			// The first run answers failure with missseg "2" and puts piece 2 back to uploadState
			// 0.
			assertEquals("2", new JSONObject(answers.get(0).getMCValue()).getString("missseg"));
			assertEquals("0", pieces().getJSONObject(1).getString("uploadState"));

			// The second run sends piece 2 again under the same sign, and the order reaches the
			// server once.
			run("P2001");
			assertEquals(2, answers.size());
			assertTrue(answers.get(1).isMCState());
			assertEquals(sign, pieces().getJSONObject(1).getString("msgSign"));
			assertEquals(1, DataSynCommitTest.serverOrders("GD-0910").length());
		}
	}

	@Test
	public void piecesTheServerLostAreDroppedOnceTheOrderHasAnError() throws Exception {
		// A queue row must exist for the order, so its ErrorString can be set here and in later
		// tests.
		SyncPage.queueRow(time, "ExeMsgP", "SaveWorkOrder", "");
		storePiecesAndLoseTheSecond();
		SyncPage.exec("update WorkOrder_Commit set ErrorString=? where Time=?", "有切片数据提交失败", time);
		try (ServerStandIn server = new ServerStandIn()) {
			run("P2001");
			assertEquals(1, answers.size());
			assertFalse(answers.get(0).isMCState());
			// Once the order's ErrorString is set, the lost piece is not resent: the run answers
			// failure and deletes all pieces.
			assertEquals(0, pieces().length());
		}
	}

	@Test
	public void aPieceRefusedTwiceDropsAllPiecesOfTheOrder() throws Exception {
		run("P2001");
		// The first run stored the pieces with the server down; this changes piece 1's content so
		// the server refuses it.
		SyncPage.exec("update WorkOrder_Slices set sliceContent=? where orderTime=? and sliceIndex=1", "QUJD", time);
		try (ServerStandIn server = new ServerStandIn()) {
			run("P2001");
			assertEquals("切片内容校验不通过", pieces().getJSONObject(0).getString("errorMsg"));
			run("P2001");
			// The second refusal drops every piece of the order, and neither run posts an answer.
			assertEquals(0, pieces().length());
			assertTrue(answers.isEmpty());
		}
	}

	@Test
	public void piecesMissingFromStorageAreDroppedAndTheOrderMarked() throws Exception {
		SyncPage.queueRow(time, "ExeMsgP", "SaveWorkOrder", "");
		run("P2001");
		// Deleting stored piece 2 leaves the order incomplete for the next run.
		SyncPage.exec("delete from WorkOrder_Slices where orderTime=? and sliceIndex=2", time);
		run("P2001");
		// The run drops the remaining pieces and sets the queue row's ErrorString, checked by
		// polling up to 5 s.
		assertEquals(0, pieces().length());
		assertNotNull(SyncPage.waitFor(() -> DataSynCommitTest.errorOf(time).equals("切片没有都插入成功"), 5000));
	}

	@Test
	public void aPermanentRefusalOfTheCommandMarksTheOrderAndAnswersNothing() throws Exception {
		SyncPage.queueRow(time, "ExeMsgP", "SaveWorkOrder", "");
		try (ServerStandIn server = new ServerStandIn()) {
			// Warrant P9999 gets the pieces accepted but the final command refused for good.
			run("P9999");
			assertTrue(answers.isEmpty());
			// Piece 2 stays marked sent, no answer is posted, and the row's ErrorString takes the
			// server's refusal text.
			assertEquals("1", pieces().getJSONObject(1).getString("uploadState"));
			assertNotNull(SyncPage.waitFor(() -> DataSynCommitTest.errorOf(time).equals("用户名或密码错误"), 5000));
		}
	}

	@Test
	public void aFileSentInPiecesIsClosedAfterwards() throws Exception {
		File file = new File(Screens.app().getFilesDir(), time);
		Files.write(file.toPath(), new byte[100]);
		// With no server running, requestMsgSegCmdP fails after reading the file.
		assertFalse(HttpProvider.requestMsgSegCmdP(file.getPath(), "MsgSegCmdP", "P2001").isSuccess());
		// /proc/self/fd lists this Linux process's open descriptors; none may still point at the
		// file after the request.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
		}
	}
}
