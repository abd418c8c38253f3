package com.pelnolor.songxia.activity;

import static com.pelnolor.songxia.push.MyPushReceiverTest.dialogText;
import static com.pelnolor.songxia.push.MyPushReceiverTest.push;
import static com.pelnolor.songxia.push.MyPushReceiverTest.query;
import static com.pelnolor.songxia.push.MyPushReceiverTest.refreshed;
import static com.pelnolor.songxia.push.MyPushReceiverTest.workOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.view.CustomDialogConfirm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's push dialog and PushDialogActivity, with zhangsan (warrant P2001) logged in where the job
 * downloads: a new work order is saved on the server, then the WORKORDER message names the command that lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDialogTest {
	private ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = new ServerStandIn();
		Screens.newProcess();
	}

	@After
	public void stopServer() throws Exception {
		MCApp.getInstance(null).stopMsgTimer();
		server.close();
	}

	/** WORKORDER's OK downloads the new order into the table and refreshes the page. */
	@Test
	public void mainDialogOkDownloadsTheWorkOrderAndRefreshesThePage() throws Exception {
		Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
		newOrderOnServer();
		push(workOrder("insert", "P2001", "GetWorkOrderList", "{\"FIsDel\":\"0\"}", "C"));
		assertEquals("您有新工单", dialogText());
		CustomDialogConfirm dialog = (CustomDialogConfirm) ShadowDialog.getLatestDialog();
		dialog.ok.performClick();
		assertFalse(dialog.isShowing());
		assertEquals("'RefreshData','{\"Result\":\"0\",\"DataValue\":\"\",\"value\":\"\"}'", refreshed(main));
		assertEquals("[{\"Title\":\"热水器维修\"}]", query("select Title from WO_WorkOrder where OrderNo = ?", "GD-0003"));
	}

	/** The main dialog's other Tags: WAREHOUSE with a bad time, OK closes; a download the server refuses tells the page so. */
	@Test
	public void mainDialogClosesOnOkAndPassesAFailedDownloadToThePage() throws Exception {
		Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
		push("{\"warrant\":\"P2001\",\"Tag\":\"WAREHOUSE\",\"Params\":{\"OrderNo\":\"GD-0002\",\"Reservation\":\"明天\"}}");
		assertEquals("单号：GD-0002，调度已确认备货，\n另约时间：时间有误", dialogText());
		CustomDialogConfirm dialog = (CustomDialogConfirm) ShadowDialog.getLatestDialog();
		dialog.ok.performClick();
		assertFalse(dialog.isShowing());
		push(workOrder("insert", "P2001", "NoSuchCommand", "{}", "C"));
		((CustomDialogConfirm) ShadowDialog.getLatestDialog()).ok.performClick();
		assertEquals("'RefreshData','{\"Result\":\"1\",\"DataValue\":\"\",\"value\":\"下载失败\"}'", refreshed(main));
	}

	/** Started with a WORKORDER message, OK downloads, refreshes the main page and closes the screen. */
	@Test
	public void pushScreenDownloadsTheWorkOrderRefreshesAndCloses() throws Exception {
		Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
		newOrderOnServer();
		Activity screen = open(workOrder("insert", "P2001", "GetWorkOrderList", "{\"FIsDel\":\"0\"}", "C"));
		assertEquals("您有新工单", ((TextView) screen.findViewById(R.id.message)).getText().toString());
		screen.findViewById(R.id.positiveButton).performClick();
		assertEquals("'RefreshData','{\"Result\":\"0\",\"DataValue\":\"\",\"value\":\"\"}'", refreshed(main));
		assertTrue(screen.isFinishing());
		assertEquals("[{\"Title\":\"热水器维修\"}]", query("select Title from WO_WorkOrder where OrderNo = ?", "GD-0003"));
	}

	/** WAREHOUSE: order number and time, OK closes; no login needed. */
	@Test
	public void pushScreenShowsTheWarehouseOrderAndTime() throws Exception {
		Activity screen = open("{\"Tag\":\"WAREHOUSE\",\"Params\":{\"OrderNo\":\"GD-0101\",\"Reservation\":\"2024-03-05 14:30:00\"}}");
		assertEquals("单号：GD-0101，调度已确认备货，\n另约时间：2024-03-05 14:30",
				((TextView) screen.findViewById(R.id.message)).getText().toString());
		screen.findViewById(R.id.positiveButton).performClick();
		assertTrue(screen.isFinishing());
	}

	/** PushDialogActivity: a download the server refuses still refreshes the page (failure) and closes the screen. */
	@Test
	public void pushScreenPassesAFailedDownloadToThePageAndCloses() throws Exception {
		Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
		Activity screen = open(workOrder("insert", "P2001", "NoSuchCommand", "{}", "C"));
		screen.findViewById(R.id.positiveButton).performClick();
		assertEquals("'RefreshData','{\"Result\":\"1\",\"DataValue\":\"\",\"value\":\"下载失败\"}'", refreshed(main));
		assertTrue(screen.isFinishing());
	}

	/** 后台新建一张工单（GD-0003） */
	private static void newOrderOnServer() {
		assertTrue(HttpProvider.requestExeCmdP("CRM_Common", "1", "SaveWorkOrder",
				"{\"FID\":\"\",\"OrderNo\":\"GD-0003\",\"Title\":\"热水器维修\",\"Status\":\"0\",\"FIsDel\":\"0\"}", "P2001")
				.isMCState());
	}

	private static Activity open(String message) throws Exception {
		Intent intent = new Intent(Screens.app(), PushDialogActivity.class).putExtra("message", message);
		Activity screen = Screens.open(intent);
		assertNotNull(screen);
		return screen;
	}
}
