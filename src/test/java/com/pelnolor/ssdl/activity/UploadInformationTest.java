/*
 * Checks the page's UploadInformation call. upload builds its argument: ServerData, a command that
 * sends a sales order with two lines under a warrant, and LocalData, SQL that creates and fills
 * the local tables using the local ids SO-L1, SR-L1 and SR-L2. With warrant P2001 the server
 * accepts, and the call answers "成功" and runs the SQL with the ids swapped for the server's. With
 * P9999 it answers "失败" and no SQL runs.
 */
package com.pelnolor.ssdl.activity;

import static org.junit.Assert.assertEquals;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.ssdl.datasyn.SyncPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's UploadInformation: one command to the server, then the page's SQL with the server's new ids. */
@RunWith(RobolectricTestRunner.class)
public class UploadInformationTest {

	@Before
	public void newProcess() {
		Screens.newProcess();
	}

	/** A sales order SO-L1 with lines SR-L1 and SR-L2, for the server and for the local tables. */
	private static String upload(String warrant) throws Exception {
		// Mapping holds the order as a JSON string, with its lines nested under RecordList, each
		// line carrying its own FID.
		JSONObject order = new JSONObject().put("FID", "SO-L1").put("Customer", "C1").put("RecordList",
				new JSONArray().put(new JSONObject().put("FID", "SR-L1").put("Goods", "G1"))
						.put(new JSONObject().put("FID", "SR-L2").put("Goods", "G2")));
		// The local SQL names the same local ids as Mapping, so the swap can find them in the SQL
		// text.
		JSONArray sql = new JSONArray().put("create table if not exists CRM_SalesOrder(FID text, Customer text)")
				.put("insert into CRM_SalesOrder values('SO-L1','C1')")
				.put("create table if not exists CRM_GoodsSaleRecord(ID text, SaleOrderID text, Goods text)")
				.put("insert into CRM_GoodsSaleRecord values('SR-L1','SO-L1','G1')")
				.put("insert into CRM_GoodsSaleRecord values('SR-L2','SO-L1','G2')");
		JSONObject server = new JSONObject().put("CompanySign", "CRM_Common").put("Version", "1")
				.put("CmdName", "AddSalesOrderAndSalesOrderRrecodByWarrantID").put("Mapping", order.toString()).put("WarrantID", warrant);
		// sqlStringList is the array serialized to a string, not a nested JSON array.
		return new JSONObject().put("ServerData", server).put("LocalData", new JSONObject().put("sqlStringList", sql.toString())).toString();
	}

	@Test
	public void theSqlRunsWithTheIdsTheServerGave() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			SyncPage page = SyncPage.login();
			assertEquals("成功", page.call("u1", "UploadInformation", upload("P2001")));

			JSONArray orders = SyncPage.rows("select * from CRM_SalesOrder");
			assertEquals(1, orders.length());
			String orderId = orders.getJSONObject(0).getString("FID");
			// The stored FID must be a new server id starting with "SO", not the local "SO-L1".
			assertEquals(true, orderId.startsWith("SO") && !orderId.equals("SO-L1"));
			// The lines are found by the new order id, so SaleOrderID must have been swapped too;
			// ordering by Goods gives G1 then G2.
			JSONArray lines = SyncPage.rows("select * from CRM_GoodsSaleRecord where SaleOrderID=? order by Goods", orderId);
			assertEquals(2, lines.length());
			for (int i = 0; i < 2; i++) {
				String id = lines.getJSONObject(i).getString("ID");
				// A line id starting "SR-L" would still be local, so only "SR" ids without that
				// prefix pass.
				assertEquals(true, id.startsWith("SR") && !id.startsWith("SR-L"));
			}
		}
	}

	@Test
	public void aRefusalAnswersFailureAndRunsNoSql() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			SyncPage page = SyncPage.login();
			assertEquals("失败", page.call("u1", "UploadInformation", upload("P9999")));
			// sqlite_master has no CRM_SalesOrder entry, so not even the create table statement
			// ran.
			assertEquals(0, SyncPage.rows("select name from sqlite_master where name=?", "CRM_SalesOrder").length());
		}
	}
}
