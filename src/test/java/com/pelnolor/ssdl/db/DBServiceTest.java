/*
 * Exercises DBService, the singleton over the app's local SQLite file, with copyDB run before each
 * test. sqlOther takes a JSON object whose sqlStringList runs as one batch and answers with a
 * boolean. sqlQuary takes a sqlString and returns the rows as a JSONArray of objects, or null when
 * nothing matches. The tests check four things: a batch or dictionary import with one bad
 * statement leaves no row behind; a deleted database file makes calls report failure until copyDB
 * runs again; the version row is present; and a pushed row does not overwrite one that a pending
 * upload names.
 */
package com.pelnolor.ssdl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnolor.songxia.Screens;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.DicControlBean;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database the page's ExecuteSQL and QuerySQL commands use. */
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
		// The rows are ordered by threadId, so index 0 is the row inserted with '1', whose
		// finished value is 5.
		assertEquals("5", rows.getJSONObject(0).getString("finished"));
	}

	@Test
	public void aListWithOneBadStatementInsertsNone() throws Exception {
		assertFalse(db.sqlOther("{\"sqlStringList\":[\"insert into ThreadInfo (threadId,url,starts,ends,finished) values ('1','v',0,10,5)\","
				+ "\"insert into NoSuchTable values (1)\"]}"));
		// The result is null rather than an empty array, so the first insert was undone along with
		// the failing second one.
		assertNull(db.sqlQuary("{\"sqlString\":\"select * from ThreadInfo where url='v'\"}"));
	}

	@Test
	public void theShippedDatabaseHoldsTheVersionRowTheLoadingScreenReads() throws Exception {
		assertEquals(1, db.sqlQuary("{\"sqlString\":\"select * from CRM_VersionApk where FID=1\"}").length());
	}

	@Test
	public void aMissingDatabaseFileIsCopiedAgainAndFailsNoCallMeanwhile() throws Exception {
		assertTrue(new File(AccessServer.WHdbPath + "mcc.db").delete());
		// With the file deleted, sqlRequest does not throw; its result reports failure through
		// isMCState. Then copyDB restores the shipped file, which is checked by rerunning the
		// version-row test.
		assertFalse(db.sqlRequest(DBService.insert, "insert into ThreadInfo (threadId) values ('1')", null).isMCState());
		db.copyDB(Screens.app());
		theShippedDatabaseHoldsTheVersionRowTheLoadingScreenReads();
	}

	@Test
	public void aDictionaryWithABadRowImportsNothing() throws Exception {
		assertTrue(db.sqlOther("{\"sqlStringList\":[\"create table DIC_T (FID TEXT, Name TEXT)\"]}"));
		DicControlBean table = new DicControlBean();
		table.setTableName("DIC_T");
		HashMap<DicControlBean, JSONArray> rows = new HashMap<DicControlBean, JSONArray>();
		// The second row names a column Nom that DIC_T lacks, so the import fails, and the valid
		// first row must not be kept either.
		rows.put(table, new JSONArray("[{\"FID\":\"1\",\"Name\":\"a\"},{\"FID\":\"2\",\"Nom\":\"b\"}]"));
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("DIC_T", "FID");
		// keys maps the table name to its key column FID; the writable database comes from the
		// same service.
		assertFalse(db.dicDataInDB(rows, keys, db.getWritableDatabase()));
		assertNull(db.sqlQuary("{\"sqlString\":\"select * from DIC_T\"}"));
	}

	/** P: a pushed row replaces the local one only while no upload names it, whatever other rows wait for. */
	@Test
	public void aPushedRowLeavesTheLocalOneAnUploadNames() throws Exception {
		Screens.newProcess();
		assertTrue(db.sqlOther("{\"sqlStringList\":[\"create table TP (FID TEXT, Name TEXT, LoginID TEXT)\","
				+ "\"insert into TP (FID, Name) values ('A','local A'), ('L','local only')\","
				+ "\"insert into WorkOrder_Commit (FID, commitTableIDs) values ('c1','A')\"]}"));
		// WorkOrder_Commit row c1 lists A in commitTableIDs, so the server's copy of A is refused.
		// The call still answers true and A keeps its local name.
		assertTrue(db.insertTableWithList("P", "FID", "TP", new JSONArray("[{\"FID\":\"A\",\"Name\":\"server A\"}]")));
		assertEquals("local A", db.sqlQuary("{\"sqlString\":\"select Name from TP where FID='A'\"}").getJSONObject(0).getString("Name"));
	}
}
