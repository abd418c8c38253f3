package com.pelnolor.ssdl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnolor.songxia.Screens;
import com.pelnolor.ssdl.AccessServer;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database the page's ExecuteSQL and QuerySQL commands use (J9, J10). */
@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {
	private final DBService db = DBService.getInstance();

	@Before
	public void copyShippedDatabase() throws Exception {
		db.copyDB(Screens.app());
	}

	@Test
	public void executedInsertsComeBackFromAQuery() throws Exception {
		assertTrue(db.sqlOther("{\"sqlStringList\":[\"insert into ThreadInfo (threadId,url,starts,ends,finished) values ('1','u',0,10,5)\","
				+ "\"insert into ThreadInfo (threadId,url,starts,ends,finished) values ('2','u',10,20,0)\"]}"));
		JSONArray rows = db.sqlQuary("{\"sqlString\":\"select threadId, finished from ThreadInfo where url='u' order by threadId\"}");
		assertEquals(2, rows.length());
		assertEquals("1", rows.getJSONObject(0).getString("threadId"));
		assertEquals("5", rows.getJSONObject(0).getString("finished"));
	}

	@Test
	public void aListWithOneBadStatementInsertsNone() throws Exception {
		assertFalse(db.sqlOther("{\"sqlStringList\":[\"insert into ThreadInfo (threadId,url,starts,ends,finished) values ('1','v',0,10,5)\","
				+ "\"insert into NoSuchTable values (1)\"]}"));
		assertNull(db.sqlQuary("{\"sqlString\":\"select * from ThreadInfo where url='v'\"}"));
	}

	@Test
	public void theShippedDatabaseHoldsTheVersionRowTheLoadingScreenReads() throws Exception {
		assertEquals(1, db.sqlQuary("{\"sqlString\":\"select * from CRM_VersionApk where FID=1\"}").length());
	}

	@Test
	public void aMissingDatabaseFileIsCopiedAgainAndFailsNoCallMeanwhile() throws Exception {
		assertTrue(new File(AccessServer.WHdbPath + "mcc.db").delete());
		assertFalse(db.sqlRequest(DBService.insert, "insert into ThreadInfo (threadId) values ('1')", null).isMCState());
		db.copyDB(Screens.app());
		theShippedDatabaseHoldsTheVersionRowTheLoadingScreenReads();
	}
}
