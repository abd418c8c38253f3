/*
 * Wraps a local SQLite database file named mcc.db under AccessServer.WHdbPath, plus a second file
 * mccCopy.db under AccessServer.path, behind one shared instance. Most operations open a fresh
 * connection, run their statements and close the connection before returning. Most methods that
 * open their own connection take the exclusive side of a single ReentrantReadWriteLock, and many
 * also synchronize on the instance, so database work from different threads runs one call at a
 * time. Generic callers go through sqlRequest, which dispatches on a type string to private
 * insert, query, update and delete helpers that each commit their own transaction;
 * insertTableWithList builds on sqlRequest to merge server JSON rows into local tables under
 * several merge modes. copyDB seeds the file from a bundled raw resource and has to run before the
 * first open, since connections are opened without a create flag.
 */
package com.pelnolor.ssdl.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.bean.CommitBean;
import com.pelnolor.ssdl.bean.DicControlBean;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.bean.ThreadInfo;
import com.pelnolor.ssdl.bean.WarrantInfo;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no open connection between calls: the only instance state is the lock, and the database
 * paths are static strings recomputed before each open. dicDataInDB and getTableJson work on a
 * connection the caller opened, and take neither the lock nor a connection of their own.
 */
public class DBService {

	/**
	 * Created lazily by getInstance; every DBService.getInstance() call made inside this class
	 * returns this same object.
	 */
	private static DBService instance = null;
	/**
	 * Type keys that sqlRequest compares against with equals; any other string falls through all
	 * of its branches. They are public, static and not final, so reassigning one changes which
	 * requests sqlRequest recognises.
	 */
	public static String insert = "insert", query = "query",
			update = "update", delete = "delete";
	/**
	 * Absolute path of the main database file; empty until initDBPath runs, which isExist does on
	 * every call, so each open reads the current value of AccessServer.WHdbPath.
	 */
	private static String DBPath = "";
	/**
	 * Only the write side of this lock is ever taken, so it acts as one exclusive, reentrant lock:
	 * a thread that holds it may take it again without blocking. Every method that locks it
	 * releases it in a finally block, after the connection has been closed.
	 */
	private ReentrantReadWriteLock writeLock = new ReentrantReadWriteLock();
	/**
	 * 获取DBService的唯一实例
	 * 
	 * @return
	 */
	public synchronized static DBService getInstance() {
		if (null == instance) {
			instance = new DBService();
		}
		return instance;
	}

	/**
	 * 初始化数据库路径
	 */
	public static void initDBPath() {
		DBPath = AccessServer.WHdbPath + "mcc" + ".db";
		LogUtils.v("SSDL", DBPath + "=====DBPath");
	}
	
	private static String DBPath2 = "";
	/**
	 * 初始化数据库路径
	 */
	public static void initDBPath2() {
		DBPath2 = AccessServer.path + "/mccCopy" + ".db";
		LogUtils.v("SSDL", DBPath + "=====DBPath");
	}

	/**
	 * 判断是否存在数据库
	 * 
	 * @return
	 */
	public boolean isExist() {
		initDBPath();
		File file = new File(DBPath);
		return file.exists();
	}
	
	/**
	 * 判断是否存在数据库
	 * 
	 * @return
	 */
	public boolean isExist2() {
		initDBPath2();
		File file = new File(DBPath2);
		return file.exists();
	}

	/**
	 * 删除数据库
	 * 
	 * @return
	 */
	public boolean deletdb() {
		// Opens and closes a writable connection before deleting the file. Because
		// getWritableDatabase opens without a create flag, a missing file makes that open throw
		// out of this method rather than return false. The return value is File.delete's result,
		// so it is false when the file could not be removed.
		initDBPath();
		SQLiteDatabase db = getWritableDatabase();
		if (db != null) {
			db.close();
		}
		File file = new File(DBPath);
		return file.delete();
	}

	/**
	 * 获得一个可读的本地数据库的实例
	 * 
	 * @return
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		// isExist has already recomputed DBPath, so the path is current whether or not the file
		// exists. The connection is new on each call and read-only; the caller must close it, and
		// without the create flag the open fails when the file is absent.
		if (!isExist()) {
			initDBPath();
		}
		return SQLiteDatabase.openDatabase(DBPath, null,
				SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * 获得一个可读写的本地数据库的实例
	 * 
	 * @return
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Opens a new read-write connection on every call; nothing is cached, and every caller in
		// this class closes it in a finally block. Without OPEN_CREATE the open fails when mcc.db
		// does not exist yet, which is why copyDB has to place the file first. Being synchronized,
		// it also briefly takes the instance monitor that the synchronized(this) blocks hold.
		if (!isExist()) {
			initDBPath();
		}
		return SQLiteDatabase.openDatabase(DBPath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}
	
	/**
	 * 获得一个可读写的本地数据库的实例
	 * 
	 * @return
	 */
	public synchronized SQLiteDatabase getWritableDatabase2() {
		// Same as getWritableDatabase but for mccCopy.db; selectCommitData2 is the only caller
		// here.
		if (!isExist2()) {
			initDBPath2();
		}
		return SQLiteDatabase.openDatabase(DBPath2, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * SQL Query
	 * 
	 * @param value
	 * @return
	 */
	public JSONArray sqlQuary(String value) {
		// Expects a JSON object carrying one statement under sqlString and runs it without bind
		// parameters. Returns null for malformed JSON, a missing key, a failed query or a query
		// with no rows, so callers cannot tell these cases apart from the return value alone.
		JSONArray ja = null;
		try {
			JSONObject jo = new JSONObject(value);
			ja = MCSelect(jo.getString("sqlString"), null);
		} catch (JSONException e) {
			LogUtils.e("SSDL", e.getMessage());
		}
		return ja;
	}

	/**
	 * SQL Other
	 * 
	 * @param valueString
	 * @return
	 */
	public boolean sqlOther(String valueString) {
		// Input is a JSON object with a sqlStringList entry holding an array of statements, read
		// through getString and parsed again, and optionally a DefaultWarrantID.
		boolean success = false;
		try {
			JSONObject jo = new JSONObject(valueString);
			if(jo!=null) {
				// The warrant id is written to preferences under warrantfileID before any SQL
				// runs, so it stays stored even when the statements later fail.
				if (jo.has("DefaultWarrantID")) {
					String defaultWarranID = jo.getString("DefaultWarrantID");
					MyPreferencesHelper.getInstance(AccessServer.sysContext).setUpString("warrantfileID",
							defaultWarranID);
				}
				JSONArray ja = new JSONArray(jo.getString("sqlStringList"));

				List<String> lis = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					lis.add(ja.getString(i));
				}

				// Two or more statements run in one transaction, so either all or none take
				// effect; a single statement runs alone. An empty array reaches MCExeSql_JS as an
				// empty list, where get(0) throws and the call returns false.
				if (lis != null && lis.size() > 1) {
					success = MCExeSql_JS(lis, true);
				} else {
					success = MCExeSql_JS(lis, false);
				}

			}
		} catch (JSONException e) {
			LogUtils.e("SSDL", e.getMessage());
		}
		return success;
	}

	/**
	 * 执行list集合中某条SQL语句
	 * 
	 * @param sqls
	 * @param inTransaction
	 *            是否有事务处理
	 * @return
	 */
	public boolean MCExeSql_JS(List<String> sqls, boolean inTransaction) {
		// Runs statements with no bind parameters under the write lock and returns true only when
		// no exception was thrown. With inTransaction set, each statement is logged and run inside
		// one transaction; a failure at any index skips setTransactionSuccessful, so the finally
		// block's endTransaction rolls back the earlier statements too.
		SQLiteDatabase db = null;
		try {
			// The lock is taken before the connection opens and released after it closes, so no
			// other locking method of this class sees a half-applied batch.
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			if (inTransaction) {
				db.beginTransaction();
				for (int i = 0, n = sqls.size(); i < n; i++) {
					LogUtils.v("SSDL", sqls.get(i));
					db.execSQL(sqls.get(i));
				}
			} else {
				// Without a transaction only the first list element runs; any further elements are
				// ignored.
				db.execSQL(sqls.get(0));
			}
			if (inTransaction) {
				db.setTransactionSuccessful();
			}
			return true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
		} finally {
			// endTransaction is called only for transactional calls because beginTransaction was
			// only called then, keeping begin and end paired.
			if (db != null) {
				if (inTransaction) {
					db.endTransaction();
				}
				db.close();
			}
			writeLock.writeLock().unlock();
		}
		return false;
	}

	/**
	 * 执行边懂态SQL语句、（查询作为 jason格式返回例如dicManager，其他插插入删除更新等语句返回true or false）
	 * 
	 * @param type
	 * @param sql
	 * @param parms
	 * @return
	 */
	public MCResult sqlRequest(String type, String sql, List<String> parms) {
		// Single entry point for parameterised SQL: type picks the helper and the list becomes
		// bind arguments. Insert, update and delete report the helper's success in MCState with an
		// empty MCValue; a query puts its rows as a JSON array string in MCValue. A null type
		// throws NullPointerException at the first equals, and a type matching none of the four
		// keys returns the MCResult untouched by this method.
		MCResult result = new MCResult();
		boolean sign = false;
		String[] strparms = null;
		JSONArray ja = null;
		// A null list passes null on, and each helper then picks its no-parameter execution path.
		if (parms != null) {
			strparms = parms.toArray(new String[parms.size()]);
		}
		if (type.equals(insert)) {
			sign = MCInsert(sql, strparms);
			result.setMCState(sign);
			result.setMCValue("");
		} else if (type.equals(query)) {
			ja = MCSelect(sql, strparms);
			result.setMCState(true);
			if (ja != null) {
				result.setMCValue(ja.toString());
			} else {
				result.setMCValue("");
			}
		} else if (update.equals(type)) {
			sign = MCupdate(sql, strparms);
			result.setMCValue("");
			result.setMCState(sign);
		} else if (delete.equals(type)) {
			sign = MCDelete(sql, strparms);
			result.setMCValue("");
			result.setMCState(sign);
		}
		return result;
	}

	/**
	 * 执行插入操作
	 * 
	 * @param sql
	 * @param parms
	 * @return
	 */
	private boolean MCInsert(String sql, Object[] parms) {
		// Executes one statement inside its own transaction under the write lock and returns
		// whether it ran without an exception. Each call commits independently, so a sequence of
		// calls from a caller is not atomic as a whole.
		SQLiteDatabase db = null;
		boolean sign = false;
		try {
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			db.beginTransaction();
			if (parms != null) {
				db.execSQL(sql, parms);
			} else {
				db.execSQL(sql, null);
			}
			// Marking success before endTransaction is what makes it commit; if execSQL throws,
			// control skips both lines and the catch block ends the transaction unmarked, rolling
			// the statement back.
			db.setTransactionSuccessful();
			db.endTransaction();
			sign = true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			if (db != null) {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
		}
		return sign;
	}

	/**
	 * 执行删除操作
	 * 
	 * @param sql
	 * @param parms
	 * @return
	 */
	private boolean MCDelete(String sql, Object[] parms) {
		// Same transaction pattern as MCInsert; with no parameters it uses the single-argument
		// execSQL, which is the path the full-table deletes in insertTableWithList take.
		SQLiteDatabase db = null;
		boolean sign = false;
		try {
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			db.beginTransaction();
			if (parms == null) {
				db.execSQL(sql);
			} else {
				db.execSQL(sql, parms);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			sign = true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			if (db != null) {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
		}
		return sign;
	}

	/**
	 * 执行修改操作
	 * 
	 * @param sql
	 * @param parms
	 * @return
	 */
	private boolean MCupdate(String sql, Object[] parms) {
		// Same pattern as MCInsert, but only SQLException is caught, so any other runtime
		// exception from the open or from execSQL leaves this method after the finally block has
		// closed the connection and released the lock.
		SQLiteDatabase db = null;
		boolean sign = false;
		try {
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			db.beginTransaction();
			if (parms != null) {
				db.execSQL(sql, parms);
			} else {
				db.execSQL(sql, null);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			sign = true;
		} catch (SQLException e) {
			LogUtils.e("SSDL", e.getMessage());
			if (db != null) {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
		}
		return sign;
	}

	/**
	 * 执行查询操作
	 * 
	 * @param sql
	 * @param parms
	 * @return
	 */
	private JSONArray MCSelect(String sql, String[] parms) {
		// Runs a query and turns each row into a JSON object keyed by column name, every value
		// read as text through getString and SQL NULL turned into an empty string. Columns named
		// JsonContent or JasonContent are parsed as nested JSON objects when they hold valid JSON
		// and kept as strings otherwise. Example: a row with FID 5 and JsonContent {"a":1} becomes
		// {"FID":"5","JsonContent":{"a":1}}, while a JsonContent of abc stays the string abc.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		JSONArray ja = null;
		try {
			// Reads take the same exclusive lock and a transaction just as writes do, so a query
			// waits for, and blocks, every other locking method.
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			db.beginTransaction();
			if (parms != null) {
				cursor = db.rawQuery(sql, parms);
			} else {
				cursor = db.rawQuery(sql, null);
			}
			// With zero rows ja stays null rather than becoming an empty array; sqlRequest maps
			// that null to an empty MCValue.
			if (cursor != null && cursor.getCount() > 0) {
				JSONObject obj = null;
				String columnName = "", columnValue = "";
				int columnCount = cursor.getColumnCount();
				ja = new JSONArray();
				while (cursor.moveToNext()) {
					obj = new JSONObject();
					// When two result columns share a name, put overwrites the earlier value, so
					// only the last one for that name survives in the row object.
					for (int i = 0; i < columnCount; i++) {
						columnName = cursor.getColumnName(i);
						columnValue = cursor.getString(i);
						columnValue = columnValue == null ? ""
								: columnValue;
						if (columnName.equals("JsonContent")
								|| columnName.equals("JasonContent")) {
							try {
								JSONObject columnJson = new JSONObject(
										columnValue);
								obj.put(columnName, columnJson);
							} catch (Exception e2) {
								obj.put(columnName, columnValue);
							}
						} else {
							obj.put(columnName, columnValue);
						}
					}
					ja.put(obj);
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			if (db != null) {
				db.endTransaction();
			}
			// Returning from catch still runs the finally block, so the cursor and connection
			// close and the lock is released before null reaches the caller.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
		}
		return ja;
	}

	/**
	 * 从resource中获取数据库 .保存到data/data下
	 * 
	 * @param context
	 *            上下文
	 */
	public void copyDB(Context context) throws Exception {
		// Seeds the database by copying the bundled raw resource into WHdbPath/mcc.db when the
		// folder or that file is missing. An existing database file is never overwritten, so a
		// changed bundled copy does not reach installs that already have the file. Copy failures
		// are logged inside; failures while closing the streams are printed by the outer catch.
		try {
			LogUtils.v("SSDL", "copyDB-----lock");
			// Held for the whole copy so no other locking method opens the file while it is only
			// partly written.
			writeLock.writeLock().lock();
			// raw资源中数据库文件的输入流
			InputStream is = null;
			// 目标数据库文件的输出流
			FileOutputStream fos = null;
			try {

				File file = new File(AccessServer.WHdbPath);

				// mkdirs returns harmlessly when the folder already exists, which is the case when
				// only the database file is missing.
				if (!file.exists() || !new File(AccessServer.WHdbPath + "mcc.db").exists()) {// 如果文件夹或数据库不存在

					file.mkdirs();// 创建文件夹

					is = context.getResources().openRawResource(R.raw.mcc); // 此处写的是raw中的文件的id

					File dbFile = new File(AccessServer.WHdbPath + "mcc.db");

					if (!dbFile.exists()) {
						dbFile.createNewFile();
						fos = new FileOutputStream(dbFile);

						byte[] buffer = new byte[1024];
						int len = 0;
						// Copies in 1024-byte chunks until read returns -1: a 2500-byte resource
						// is written as 1024, 1024 and 452 bytes, and the final -1 writes nothing.
						while (len != -1) {
							len = is.read(buffer);
							if (len > 0) {
								fos.write(buffer, 0, len);
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
			} finally {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			writeLock.writeLock().unlock();
			LogUtils.v("SSDL", "copyDB-----unlock");
		}
	}

	/**
	 * 插入list数组的情况
	 * 
	 * @param primaryDB
	 * @param primaryKey
	 * @param tableName
	 * @param jsonArray
	 * @return
	 */
	public boolean insertTableWithList(String primaryDB, String primaryKey, String tableName, JSONArray jsonArray) {
		// Merges the server rows in jsonArray into tableName according to primaryDB: S replaces
		// the whole table, C only adds rows whose primaryKey is not yet local, P handles just the
		// first row and replaces its local copy only when no upload record references it, N merges
		// by date and prunes local-only rows, and NS deletes matching rows and reinserts those not
		// flagged deleted. Any other primaryDB does nothing and returns true. Every step goes
		// through sqlRequest, which commits on its own, so a failure part-way leaves the earlier
		// deletes and inserts in place.
		String uid = MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue("UserID");

		String sql = "";
		boolean success = true;
		JSONObject json;
		try {
			// S, server first: all local rows are deleted, and inserting starts only when that
			// delete succeeded, so no old row can collide with a new one. When the delete fails
			// nothing is inserted and success stays true.
			if (primaryDB.equals("S")) {
				LogUtils.v("SSDL", tableName + "以服务器为主，先删除本地数据，再插入数据...");
				sql = "delete from " + tableName;
				// DBService.getInstance() is this same object, so these calls share the lock and
				// the per-call transactions described at sqlRequest.
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(delete, sql, null);
				if (mcresult.isMCState()) {
					for (int j = 0; j < jsonArray.length(); j++) {
						json = jsonArray.getJSONObject(j);
						// Column names and values are collected in the JSONObject's key order, so
						// valuelist lines up position by position with the column list built from
						// keylist; getString turns numbers and booleans into their text form.
						Iterator<String> it = json.keys();
						ArrayList<String> keylist = new ArrayList<String>();
						ArrayList<String> valuelist = new ArrayList<String>();
						while (it.hasNext()) {
							String keyString = it.next();
							keylist.add(keyString);
							valuelist.add(json.getString(keyString));
						}

						// The UserID from preferences is appended as LoginID in either branch, so
						// every inserted row records the signed-in user whatever the package name,
						// and the target table needs a LoginID column.
						String packageName = AccessServer.sysContext.getPackageName();
						if("com.pelnolor.songxia".equals(packageName)){
							keylist.add("LoginID");
							valuelist.add(uid);
						}else {
							keylist.add("LoginID");
							valuelist.add(uid);
						}

						// Both the column list and the values clause come from
						// ToolsUtils.getNewString over the same keylist, and valuelist is bound as
						// parameters, so the two lists must keep the same length and order.
						String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
						String values = ToolsUtils.getNewString(keylist, "", "fieldname");
						sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
								+ values + ")";
						MCResult result = DBService.getInstance()
								.sqlRequest(insert, sql, valuelist);
						// The first failed insert stops the loop and makes the method return
						// false; rows already inserted remain.
						if (!result.isMCState()) {
							success = false;
							LogUtils.v("SSDL", "插入" + tableName + "失败！");
							break;
						} else {
							LogUtils.v("SSDL", "插入" + tableName + "成功！");
						}
					}
				} else {
					LogUtils.v("SSDL", "删除" + tableName + "失败！");
				}
			} else if (primaryDB.equals("C")) {
				// C, client first: local keys are read once; a server row is inserted only when
				// its key is absent locally, and existing local rows are left exactly as they are.
				LogUtils.v("SSDL", tableName + "以客户端为主，id相同，比对FEDate，更新数据库");
				StringBuffer sb = new StringBuffer();
				sb.append("select " + primaryKey + " from " + tableName);
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(query, sb.toString(), null);
				if (mcresult.isMCState()) {
					ArrayList<String> idList = new ArrayList<String>();
					if (!TextUtils.isEmpty(mcresult.getMCValue())) {
						JSONArray localArray = new JSONArray(mcresult.getMCValue());
						for (int i = 0; i < localArray.length(); i++) {
							JSONObject localJson = localArray.getJSONObject(i);
							// Keys compare as strings on both sides: MCSelect returns every column
							// as text and toString on the server value gives its text form, so a
							// local 7 and a server 7 both become "7".
							idList.add(localJson.get(primaryKey).toString());
						}
					}
					for (int k = 0; k < jsonArray.length(); k++) {
						json = jsonArray.getJSONObject(k);
						if (!idList.contains(json.get(primaryKey).toString())) {

							Iterator<String> it = json.keys();
							ArrayList<String> keylist = new ArrayList<String>();
							ArrayList<String> valuelist = new ArrayList<String>();
							while (it.hasNext()) {
								String keyString = it.next();
								keylist.add(keyString);
								valuelist.add(json.getString(keyString));
							}

							keylist.add("LoginID");
							valuelist.add(uid);

							String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
							String values = ToolsUtils.getNewString(keylist, "", "fieldname");
							sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
									+ values + ")";

							MCResult result = DBService.getInstance()
									.sqlRequest(insert, sql, valuelist);
							if (!result.isMCState()) {
								success = false;
								LogUtils.v("SSDL", "插入" + tableName + "失败！");
								break;
							} else {
								LogUtils.v("SSDL", "插入" + tableName + "成功！");
							}
						}
					}
				}
			} else if (primaryDB.equals("P")) {

				// P: only the first element of jsonArray is used; any further rows are ignored.
				// Its key decides the action: absent locally means insert, present locally means
				// replace only when no WorkOrder_Commit row references it, and an empty local
				// table means insert.
				System.out.println("推送P的情况。。。");
				System.out.println(tableName + "以P为主，id相同，看是否在同步表，若没有，需要删除此数据，更新数据库");

				StringBuffer sb = new StringBuffer();

				sb.append("select * from " + tableName);
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(query, sb.toString(), null);
				ArrayList<String> localIdList = new ArrayList<String>();
				// An empty jsonArray makes getJSONObject(0) throw JSONException, which the outer
				// catch turns into a false return.
				json = jsonArray.getJSONObject(0);
				if (mcresult.isMCState()) {
					System.out.println(sb.toString() + "查询成功");
					if (mcresult.getMCValue().length() > 0) {
						System.out.println(mcresult.getMCValue());
						JSONArray localArray = new JSONArray(mcresult.getMCValue());

						for (int i = 0; i < localArray.length(); i++) {
							JSONObject localJson = localArray.getJSONObject(i);
							localIdList.add(localJson.get(primaryKey).toString());
						}
						System.out.println("本地ID集合是：" + localIdList);
						// A server object with no keys skips all the work below and leaves success
						// true.
						if (json.length() > 0) {
							if (localIdList.contains(json.get(primaryKey).toString())) {
								// Finds upload records whose comma-separated commitTableIDs
								// contain this key as a whole element: wrapping both sides in
								// commas turns 12,34 into ,12,34, which matches %,34,% but not
								// %,3,%. The left join still returns the local row when no record
								// matches, with commitTableIDs NULL.
								String selectSql = "select c.commitTableIDs,t.FID from " + tableName + " as t" + " left join WorkOrder_Commit as c on ','|| c.commitTableIDs||',' like '%,'||t."
										+primaryKey+"||',%' where t." + primaryKey + " = ?";
								MCResult results = DBService.getInstance().sqlRequest(query, selectSql,
										Arrays.asList(json.get(primaryKey).toString()));
								if (results.isMCState()) {
									if (!results.getMCValue().equals("")){
										JSONArray commitTableIDs = new JSONArray(
												results.getMCValue());
										for (int j = 0; j < commitTableIDs.length(); j++) {
											JSONObject obj = commitTableIDs.getJSONObject(j);
											if (obj.has("commitTableIDs")){
												String value = obj.getString("commitTableIDs");
												// An empty commitTableIDs means the join found no
												// upload record, since MCSelect turns the NULL into
												// an empty string, so the local row can be replaced:
												// it is deleted by key and the server row inserted
												// in its place.
												if (value.equals("")){
													String serverID = json.get(primaryKey).toString();
													String delete_sql = "delete from " + tableName + " where " + primaryKey
															+" = ?";
													System.out.println(delete_sql);
													List<String> deleteParms = new ArrayList<String>();
													deleteParms.add(serverID);
													MCResult result = DBService
															.getInstance().sqlRequest(delete, delete_sql, deleteParms);
													if (result.isMCState()) {
														System.out.println("删除成功!");
														JSONObject jsons = jsonArray.getJSONObject(0);
														Iterator<String> it = jsons.keys();
														ArrayList<String> keylist = new ArrayList<String>();
														ArrayList<String> valuelist = new ArrayList<String>();
														while (it.hasNext()) {
															String keyString = it.next();
															keylist.add(keyString);
															valuelist.add(jsons.getString(keyString));
														}

														keylist.add("LoginID");
														valuelist.add(uid);

														String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
														String values = ToolsUtils.getNewString(keylist, "", "fieldname");
														sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
																+ values + ")";
														MCResult fanhui = DBService.getInstance()
																.sqlRequest(insert, sql, valuelist);
														if (!fanhui.isMCState()) {
															success = false;
															System.out.println("插入" + tableName + "失败！");
															// This break only leaves the loop over join rows;
															// the method then returns with success set to false.
															break;
														} else {
															System.out.println("插入" + tableName + "成功！");
														}
													}else {
														System.out.println("删除"+tableName+"失败！");
													}
												}else {
													// A matching upload record keeps the local row
													// untouched, so a local change waiting to upload is
													// not overwritten.
													System.out.println("同步表有此条数据,不操作");
												}
											}
										}
									}
								}else {
									System.out.println("查询失败");
								}
							} else {
								Iterator<String> it = json.keys();
								ArrayList<String> keylist = new ArrayList<String>();
								ArrayList<String> valuelist = new ArrayList<String>();
								while (it.hasNext()) {
									String keyString = it.next();
									keylist.add(keyString);
									valuelist.add(json.getString(keyString));
								}

								keylist.add("LoginID");
								valuelist.add(uid);

								String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
								String values = ToolsUtils.getNewString(keylist, "", "fieldname");
								sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
										+ values + ")";
								MCResult result = DBService.getInstance()
										.sqlRequest(insert, sql, valuelist);
								if (!result.isMCState()) {
									success = false;
									System.out.println("插入" + tableName + "失败！");
									// Returning directly skips the outer catch; the result is
									// false either way.
									return false;
								} else {
									System.out.println("插入" + tableName + "成功！");
								}
							}
						}
					} else {
						Iterator<String> it = json.keys();
						ArrayList<String> keylist = new ArrayList<String>();
						ArrayList<String> valuelist = new ArrayList<String>();
						while (it.hasNext()) {
							String keyString = it.next();
							keylist.add(keyString);
							valuelist.add(json.getString(keyString));
						}

						keylist.add("LoginID");
						valuelist.add(uid);

						String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
						String values = ToolsUtils.getNewString(keylist, "", "fieldname");
						sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
								+ values + ")";
						MCResult result = DBService.getInstance()
								.sqlRequest(insert, sql, valuelist);
						if (!result.isMCState()) {
							success = false;
							System.out.println("插入" + tableName + "失败！");
							return false;
						} else {
							System.out.println("插入" + tableName + "成功！");
						}
					}
				} else {
					System.out.println("查询失败");
				}

			} else if (primaryDB.equals("N")) {
				// N, merge by key and date: keys on both sides are replaced only when the server
				// copy is newer, server-only keys are inserted, and local-only keys are deleted
				// unless an upload record references them. Example: server keys A,B and local keys
				// B,C give union A,B,C, intersection B, server-only A and local-only C.
				StringBuffer sb = new StringBuffer();
				sb.append("select * from " + tableName);
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(query, sb.toString(), null);
				ArrayList<String> localIdList = new ArrayList<String>();
				JSONArray localArray = null;
				JSONObject obj;

				if (mcresult.isMCState()) {
					if (!mcresult.getMCValue().equals("")) {
						localArray = new JSONArray(mcresult.getMCValue());

						for (int i = 0; i < localArray.length(); i++) {
							JSONObject localJson = localArray.getJSONObject(i);
							// getString here and on the server rows means keys compare as text; a
							// row lacking primaryKey throws and ends the whole call with false.
							localIdList.add(localJson.getString(primaryKey));
						}
					}
				}
				ArrayList<String> serverIdList = new ArrayList<String>();
				if (jsonArray.length() > 0) {
					for (int m = 0; m < jsonArray.length(); m++) {
						obj = jsonArray.getJSONObject(m);
						String fid = obj.getString(primaryKey);
						serverIdList.add(fid);
					}
				}

				// CollectionUtils works by cardinality, so the union holds each key once as long
				// as neither list repeats a key; the later casts to ArrayList depend on the
				// concrete collection type these methods return.
				Collection<String> union = CollectionUtils.union(serverIdList,
						localIdList);
				LogUtils.v("SSDL", "localIdList:" + localIdList);
				LogUtils.v("SSDL", "serverIdList:" + serverIdList);
				LogUtils.v("SSDL", "union:" + union);

				ArrayList<String> beInsertList = new ArrayList<String>();
				ArrayList<String> beDeleteList = new ArrayList<String>();
				// 取交集，服务器数据较新的先删除再插入
				Collection<String> intersection = CollectionUtils.intersection(serverIdList, localIdList);
				if (intersection.size() > 0) {
					ArrayList<String> list = (ArrayList<String>) intersection;
					for (int i = 0; i < list.size(); i++) {
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject serverJson = jsonArray.getJSONObject(j);
							// Server and local rows are paired here by the FID field, not by
							// primaryKey, so this date comparison only finds pairs when the table
							// has an FID column holding the same key.
							String serverFid = serverJson.getString("FID");
							if (serverFid.equals(list.get(i))) {
								String serverDate;
								// The edit date FEDate is used when present and non-empty,
								// otherwise the creation date FCDate; isNull is also true for an
								// absent FEDate, and a missing FCDate then throws and fails the
								// call.
								if (serverJson.isNull("FEDate")) {
									serverDate = serverJson.getString("FCDate");
								} else {
									serverDate = serverJson.getString("FEDate");
									if (serverDate == null || serverDate.equals("")) {
										serverDate = serverJson.getString("FCDate");
									}
								}

								// localArray is not null here: a non-empty intersection needs at
								// least one local key, and local keys only come from a parsed
								// localArray.
								for (int k = 0; k < localArray.length(); k++) {
									JSONObject js = localArray.getJSONObject(k);
									String localFid = js.getString("FID");
									if (localFid.equals(serverFid)) {
										String localDate;
										if (js.isNull("FEDate")) {
											localDate = js.getString("FCDate");
										} else {
											localDate = js.getString("FEDate");
											if (localDate == null || localDate.equals("")) {
												localDate = js.getString("FCDate");
											}
										}
										// Only a result of 1 schedules the key for both deletion
										// and reinsertion; -1 and 0 keep the local row, and any
										// other value is logged and also keeps it.
										int x = ToolsUtils.compareDate(serverDate,
												localDate);
										if (x == 1) {
											beInsertList.add(list.get(i));
											beDeleteList.add(list.get(i));
										} else if (x == -1 || x == 0) {
										} else {
											LogUtils.v("SSDL", "比对时间出现异常");
										}
									}
								}
							}
						}
					}
				} else {
					LogUtils.v("SSDL", "第一种情况没有交集");
				}

				// 取差集：只在服务器存在的数据需要插入
				Collection<String> subtract = CollectionUtils.subtract(union,
						localIdList);
				// Keys in the union but not local exist only on the server and are inserted with
				// no date check.
				if (subtract.size() > 0) {
					ArrayList<String> list = (ArrayList<String>) subtract;
					beInsertList.addAll(list);

				} else {
					LogUtils.v("SSDL", "情况2 pass");
				}
				// Keys in the union but not on the server exist only locally; they become delete
				// candidates, filtered next against upload records.
				Collection<String> subtract2 = CollectionUtils.subtract(union,
						serverIdList);
				if (subtract2.size() > 0) {
					// 情况3：只在本地存在且未进入上传记录的数据需要删除
					ArrayList<String> list = (ArrayList<String>) subtract2;
					StringBuffer sbinfids = new StringBuffer();
					// One placeholder per key, then the trailing comma is cut: three keys give
					// ?,?,? for the IN list, and the key list itself is bound as the parameters.
					if (list.size() > 0) {
						for (int m = 0; m < list.size(); m++) {
							sbinfids.append("?,");
						}
						String inFids = sbinfids.substring(0, sbinfids.length() - 1);
						LogUtils.v("SSDL", "查询commitTableIDs---inFids"
								+ inFids);
						String packageName = AccessServer.sysContext.getPackageName();
						String selectSql;

						// For one particular package name the query also fetches Status, which the
						// deletion rule below needs for that package.
						if(packageName.equals("com.pelnolor.product")) {

							selectSql = "select c.commitTableIDs,t.FID,t.Status from " + tableName + " as t" + " left join WorkOrder_Commit as c on ','|| c.commitTableIDs||',' like '%,'||t."
									+primaryKey+"||',%' where t.FID in (" + inFids + ")";
						}else {
							 selectSql = "select c.commitTableIDs,t.FID from " + tableName + " as t" + " left join WorkOrder_Commit as c on ','|| c.commitTableIDs||',' like '%,'||t."
									+primaryKey+"||',%' where t.FID in (" + inFids + ")";
						}
						MCResult results = DBService.getInstance().sqlRequest(query, selectSql, list);
						if (results.isMCState()) {
							if (!results.getMCValue().equals("")){
								JSONArray commitTableIDs = new JSONArray(
										results.getMCValue());
								for (int j = 0; j < commitTableIDs.length(); j++) {
									JSONObject row = commitTableIDs.getJSONObject(j);
									if (row.has("commitTableIDs")){
										String value = row.getString("commitTableIDs");
										// Only local rows with no referencing upload record are
										// deleted; for that same package a row must also carry one
										// specific Status value, so rows with any other status
										// stay.
										if (value.equals("")){
											System.out.println("packageName:"+packageName);

											if(packageName.equals("com.pelnolor.product")){

												if(row.getString("Status")!=null&&row.getString("Status").equals("未处理")){
													beDeleteList.add(row.getString("FID"));
												}

											}else{
												beDeleteList.add(row.getString("FID"));
											}
										}
									}
								}
							}
						}else {
							LogUtils.v("SSDL","查询失败");
						}
					}
				} else {
					LogUtils.v("SSDL", "情况3 pass");
				}
				// 删除
				StringBuffer sbdeletefids = new StringBuffer();
				// Deletion runs before insertion, so a key being replaced by a newer server copy
				// is gone before its new row is inserted.
				if (beDeleteList.size() > 0) {
					for (int n = 0; n < beDeleteList.size(); n++) {
						sbdeletefids.append("?,");
					}
					String deleFids = sbdeletefids.substring(0, sbdeletefids.length() - 1);
					sql = "delete from " + tableName + " where " + primaryKey+
							" in (" + deleFids + ")";
					MCResult restDelete = DBService.getInstance()
							.sqlRequest(delete, sql, beDeleteList);
					if (restDelete.isMCState()){
						LogUtils.v("SSDL","删除"+tableName+ "成功！");
					}else {
						LogUtils.v("SSDL","删除"+tableName+ "失败！");
					}
				}


				// 插入合并的数据

				for (int l = 0; l < jsonArray.length(); l++) {
					// Walks the server rows in their original order and inserts those whose key
					// was scheduled; the first failure stops the loop and sets success to false.
					json = jsonArray.getJSONObject(l);
					if (beInsertList.contains(json.getString(primaryKey))) {

						Iterator<String> it = json.keys();
						ArrayList<String> keylist = new ArrayList<String>();
						ArrayList<String> valuelist = new ArrayList<String>();
						while (it.hasNext()) {
							String keyString = it.next();
							keylist.add(keyString);
							valuelist.add(json.getString(keyString));
						}

						keylist.add("LoginID");
						valuelist.add(uid);

						String fieldsstr = ToolsUtils.getNewString(keylist, ",",
								"fieldname");
						String values = ToolsUtils.getNewString(keylist, "",
								"fieldname");
						sql = "insert into " + tableName + " (" + fieldsstr
								+ ") values (" + values + ")";

						MCResult result = DBService.getInstance().sqlRequest(
								insert, sql, valuelist);
						if (!result.isMCState()) {
							success = false;
							LogUtils.v("SSDL", "插入" + tableName + "失败！");
							break;
						} else {
							LogUtils.v("SSDL", "插入" + tableName + "成功！");
						}
					}
				}
			} else if (primaryDB.equals("NS")) {
				StringBuffer sb = new StringBuffer();
				sb.append("select "+ primaryKey + " from " + tableName);
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(query, sb.toString(), null);
				if(mcresult.isMCState()) {
					ArrayList<String> idList = new ArrayList<String>();
					if (!TextUtils.isEmpty(mcresult.getMCValue())) {
						JSONArray localArray = new JSONArray(mcresult.getMCValue());
						for (int i = 0; i < localArray.length(); i++) {
							JSONObject localJson = localArray.getJSONObject(i);
							idList.add(localJson.get(primaryKey).toString());
						}
					}
					ArrayList<String> sameIdList = new ArrayList<>();
					String packageName = AccessServer.sysContext.getPackageName();
					ArrayList<String> sameRecordList = new ArrayList<>();
					// Fid0List gathers the keys to insert: rows with no FIsDel, or with FIsDel of
					// "0" or "False". Any other FIsDel value, such as "1", keeps the row out, so
					// its local copy is deleted and not replaced.
					ArrayList<String> Fid0List = new ArrayList<>();
					// crmmobile还需按RecordIndex去重
					if("com.pelnolor.crmmobile".equals(packageName)){
						// For one particular package name, rows are also matched by RecordIndex,
						// so a local row with a different key but the same RecordIndex as a server
						// row is deleted as well.
						StringBuffer sql1 = new StringBuffer();
						sql1.append("select RecordIndex from " + tableName);
						ArrayList<String> recordIndexList = new ArrayList<>();
						MCResult mcresult1 = DBService.getInstance()
								.sqlRequest(query, sql1.toString(), null);
						if(mcresult1.isMCState()){
							if(!TextUtils.isEmpty(mcresult1.getMCValue())){
								JSONArray localArray = new JSONArray(mcresult1.getMCValue());
								String recordIndex = "RecordIndex";
								for (int j = 0;j<localArray.length();j++){
									JSONObject localJson = localArray.getJSONObject(j);
									recordIndexList.add(localJson.get(recordIndex).toString());
								}
							}
						}
						for (int k = 0;k<jsonArray.length();k++){
							json = jsonArray.getJSONObject(k);
							if(json.has("FIsDel")){
								if("0".equals(json.get("FIsDel").toString())|| "False".equals(json.get("FIsDel").toString())){
									Fid0List.add(json.get(primaryKey).toString());
								}
							}else {
								Fid0List.add(json.get(primaryKey).toString());
							}
							if(idList.contains(json.get(primaryKey).toString())){
								sameIdList.add(json.get(primaryKey).toString());
							}
							// A server row without RecordIndex takes part only in the key match.
							if(json.has("RecordIndex")&&recordIndexList.contains(json.get("RecordIndex").toString())){

								sameRecordList.add(json.get("RecordIndex").toString());
							}
						}
						String deleFids = "";
						String deleRecords = "";
						StringBuffer sbdeletefids = new StringBuffer();
						StringBuffer sbdeleterecords = new StringBuffer();
						if(sameIdList.size() > 0) {

							for(int i =0;i<sameIdList.size();i++){
								sbdeletefids.append("?,");
							}
							deleFids = sbdeletefids.substring(0, sbdeletefids.length() - 1);
						}

						if(sameRecordList.size() > 0) {
							for(int j = 0;j < sameRecordList.size();j++) {
								sbdeleterecords.append("?,");
							}
							deleRecords = sbdeleterecords.substring(0, sbdeleterecords.length() - 1);
						}

						// One statement removes rows matching either list; the parameters are the
						// key list followed by the RecordIndex list, matching the order of the two
						// IN lists. Example: keys a,b and index 9 give in (?,?) or RecordIndex in
						// (?) bound as a, b, 9.
						if (sameRecordList.size() > 0 && sameIdList.size() > 0) {
							sql = "delete from " + tableName + " where " + primaryKey
									+ " in (" + deleFids + ") or RecordIndex in (" + deleRecords + ")";
							List<String> deleteParms = new ArrayList<String>(sameIdList);
							deleteParms.addAll(sameRecordList);
							DBService.getInstance().sqlRequest(delete, sql, deleteParms);
						}else if (sameRecordList.size() > 0){
							sql = "delete from " + tableName + " where RecordIndex in (" + deleRecords + ")";
							DBService.getInstance().sqlRequest(delete, sql, sameRecordList);
						}else if (sameIdList.size() > 0){
							sql = "delete from " + tableName + " where " + primaryKey
									+ " in (" + deleFids + ")";
							DBService.getInstance().sqlRequest(delete, sql, sameIdList);
						}

						// Inserts run after the delete, in server order, and stop at the first
						// failure with success set to false.
						for (int l = 0; l < jsonArray.length(); l++) {
							json = jsonArray.getJSONObject(l);
							if (Fid0List.contains(json.getString(primaryKey))) {

								Iterator<String> it = json.keys();
								ArrayList<String> keylist = new ArrayList<String>();
								ArrayList<String> valuelist = new ArrayList<String>();
								while (it.hasNext()) {
									String keyString = it.next();
									keylist.add(keyString);
									valuelist.add(json.getString(keyString));
								}

								keylist.add("LoginID");
								valuelist.add(uid);

								String fieldsstr = ToolsUtils.getNewString(keylist, ",",
										"fieldname");
								String values = ToolsUtils.getNewString(keylist, "",
										"fieldname");
								sql = "insert into " + tableName + " (" + fieldsstr
										+ ") values (" + values + ")";
								MCResult result = DBService.getInstance().sqlRequest(
										insert, sql, valuelist);
								if (!result.isMCState()) {
									success = false;
									LogUtils.v("SSDL", "插入" + tableName + "失败！");
									break;
								} else {
									LogUtils.v("SSDL", "插入" + tableName + "成功！");
								}
							}
						}
					}else {

						// Every other package matches by key only, with the same FIsDel rule
						// deciding which rows are inserted.
						for(int k = 0; k < jsonArray.length(); k++){
							json = jsonArray.getJSONObject(k);
							if (json.has("FIsDel")) {
								if ("0".equals(json.get("FIsDel").toString()) || "False".equals(json.get("FIsDel").toString())) {
									Fid0List.add(json.get(primaryKey).toString());
								}
							} else {
								Fid0List.add(json.get(primaryKey).toString());
							}
							if (idList.contains(json.get(primaryKey).toString())) {
								sameIdList.add(json.get(primaryKey).toString());
							}
						}
						String deleFids = "";
						StringBuffer sbdeletefids = new StringBuffer();
						if (sameIdList.size() > 0) {
							for (int j = 0; j < sameIdList.size(); j++) {
								sbdeletefids.append("?,");
							}
							deleFids = sbdeletefids.substring(0, sbdeletefids.length() - 1);
						}

						if (sameIdList.size() > 0) {
							sql = "delete from " + tableName + " where " + primaryKey
									+ " in (" + deleFids + ")";
							DBService.getInstance().sqlRequest(delete, sql, sameIdList);
						}

						for (int l = 0; l < jsonArray.length(); l++) {

							json = jsonArray.getJSONObject(l);
							if (Fid0List.contains(json.getString(primaryKey))) {

								Iterator<String> it = json.keys();
								ArrayList<String> keylist = new ArrayList<String>();
								ArrayList<String> valuelist = new ArrayList<String>();
								while (it.hasNext()) {
									String keyString = it.next();
									keylist.add(keyString);
									valuelist.add(json.getString(keyString));
								}

								keylist.add("LoginID");
								valuelist.add(uid);

								String fieldsstr = ToolsUtils.getNewString(keylist, ",",
										"fieldname");
								String values = ToolsUtils.getNewString(keylist, "",
										"fieldname");
								sql = "insert into " + tableName + " (" + fieldsstr
										+ ") values (" + values + ")";
								MCResult result = DBService.getInstance().sqlRequest(
										insert, sql, valuelist);
								if (!result.isMCState()) {
									success = false;
									LogUtils.v("SSDL", "插入" + tableName + "失败！");
									break;
								} else {
									LogUtils.v("SSDL", "插入" + tableName + "成功！");
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, such as a missing key or an array element that is not an object, ends
			// the call with false; steps already committed through sqlRequest stay.
			success = false;
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * 插入list数组的情况（NS方式使用objRaw中的SqlCondition）
	 * @param objRaw
	 * @param primaryDB
	 * @param primaryKey
	 * @param tableName
	 * @param jsonArray
	 * @return
	 */
	public boolean insertTableWithList(JSONObject objRaw,String primaryDB, String primaryKey, String tableName, JSONArray jsonArray){
		// Same merge modes as the other overload, differing only in NS, where objRaw must carry
		// SqlCondition. It is read before any NS work, so a missing key fails the whole NS call
		// with false, including for packages whose branch never uses the condition.
		String uid = MyPreferencesHelper.getInstance(AccessServer.sysContext)
				.getStringValue("UserID");
		String sql = "";
		boolean success = true;
		JSONObject json;
		try {
			// S, C, P and N below follow the same steps as in the overload without objRaw.
			if(primaryDB.equals("S")){
				LogUtils.v("SSDL",tableName + "以服务器为主，先删除本地数据，再插入数据...");
				sql = "delete from "+ tableName;
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(delete, sql, null);
				if(mcresult.isMCState()){
					for(int j=0;j<jsonArray.length();j++){
						json = jsonArray.getJSONObject(j);
						Iterator<String> it = json.keys();
						ArrayList<String> keylist = new ArrayList<String>();
						ArrayList<String> valuelist = new ArrayList<String>();
						while(it.hasNext()){
							String keyString = it.next();
							keylist.add(keyString);
							valuelist.add(json.getString(keyString));
						}

						String packageName = AccessServer.sysContext.getPackageName();
						if("com.pelnolor.songxia".equals(packageName)){
							keylist.add("LoginID");
							valuelist.add(uid);
						}else {
							keylist.add("LoginID");
							valuelist.add(uid);
						}

						String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
						String values = ToolsUtils.getNewString(keylist,"", "fieldname");
						sql = "insert into "+ tableName +" ("+fieldsstr+") values ("+values+")";
						MCResult result = DBService.getInstance()
								.sqlRequest(insert, sql, valuelist);
						if(!result.isMCState()){
							success = false;
							LogUtils.v("SSDL","插入"+ tableName + "失败！");
							break;
						}else{
							LogUtils.v("SSDL","插入"+ tableName + "成功！");
						}
					}
				}else{
					LogUtils.v("SSDL","删除"+ tableName + "失败！");
				}
			}else if (primaryDB.equals("C")) {
				LogUtils.v("SSDL", tableName + "以客户端为主，id相同，比对FEDate，更新数据库");
				StringBuffer sb = new StringBuffer();
				sb.append("select " + primaryKey + " from " + tableName);
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(query, sb.toString(), null);
				if(mcresult.isMCState()) {
					ArrayList<String> idList = new ArrayList<String>();
					if (!TextUtils.isEmpty(mcresult.getMCValue())) {
						JSONArray localArray = new JSONArray(mcresult.getMCValue());
						for (int i = 0; i < localArray.length(); i++) {
							JSONObject localJson = localArray.getJSONObject(i);
							idList.add(localJson.get(primaryKey).toString());
						}
					}
					for (int k = 0; k < jsonArray.length(); k++) {
						json = jsonArray.getJSONObject(k);
						if (!idList.contains(json.get(primaryKey).toString())) {

							Iterator<String> it = json.keys();
							ArrayList<String> keylist = new ArrayList<String>();
							ArrayList<String> valuelist = new ArrayList<String>();
							while (it.hasNext()) {
								String keyString = it.next();
								keylist.add(keyString);
								valuelist.add(json.getString(keyString));
							}

							keylist.add("LoginID");
							valuelist.add(uid);

							String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
							String values = ToolsUtils.getNewString(keylist, "", "fieldname");
							sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
									+ values + ")";

							MCResult result = DBService.getInstance()
									.sqlRequest(insert, sql, valuelist);
							if (!result.isMCState()) {
								success = false;
								LogUtils.v("SSDL", "插入" + tableName + "失败！");
								break;
							} else {
								LogUtils.v("SSDL", "插入" + tableName + "成功！");
							}
						}
					}
				}
			}else if(primaryDB.equals("P")){

			    System.out.println("推送P的情况。。。");
				System.out.println(tableName + "以P为主，id相同，看是否在同步表，若没有，需要删除此数据，更新数据库");

				StringBuffer sb = new StringBuffer();

				sb.append("select * from " + tableName);
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(query, sb.toString(), null);
				ArrayList<String> localIdList = new ArrayList<String>();
	            json = jsonArray.getJSONObject(0);
				if (mcresult.isMCState()) {
	                System.out.println(sb.toString() + "查询成功");
	                if (mcresult.getMCValue().length() > 0) {
	                    System.out.println(mcresult.getMCValue());
	                    JSONArray localArray = new JSONArray(mcresult.getMCValue());

	                    for (int i = 0; i < localArray.length(); i++) {
	                        JSONObject localJson = localArray.getJSONObject(i);
	                        localIdList.add(localJson.get(primaryKey).toString());
	                    }
	                    System.out.println("本地ID集合是：" + localIdList);
	                    if (json.length() > 0) {
	                        if (localIdList.contains(json.get(primaryKey).toString())) {
	                            String selectSql = "select c.commitTableIDs,t.FID from " + tableName + " as t" + " left join WorkOrder_Commit as c on ','|| c.commitTableIDs||',' like '%,'||t."
	                                    +primaryKey+"||',%' where t." + primaryKey + " = ?";
	                            MCResult results = DBService.getInstance().sqlRequest(query, selectSql,
	                                    Arrays.asList(json.get(primaryKey).toString()));
	                            if (results.isMCState()) {
	                                if (!results.getMCValue().equals("")){
	                                    JSONArray commitTableIDs = new JSONArray(
	                                            results.getMCValue());
	                                    for (int j = 0; j < commitTableIDs.length(); j++) {
	                                        JSONObject obj = commitTableIDs.getJSONObject(j);
	                                        if (obj.has("commitTableIDs")){
											    String value = obj.getString("commitTableIDs");
											    if (value.equals("")){
	                                                String serverID = json.get(primaryKey).toString();
	                                                String delete_sql = "delete from " + tableName + " where " + primaryKey
	                                                        +" = ?";
	                                                System.out.println(delete_sql);
	                                                List<String> deleteParms = new ArrayList<String>();
	                                                deleteParms.add(serverID);
	                                                MCResult result = DBService
	                                                        .getInstance().sqlRequest(delete, delete_sql, deleteParms);
	                                                if (result.isMCState()) {
	                                                    System.out.println("删除成功!");
	                                                    JSONObject jsons = jsonArray.getJSONObject(0);
	                                                    Iterator<String> it = jsons.keys();
	                                                    ArrayList<String> keylist = new ArrayList<String>();
	                                                    ArrayList<String> valuelist = new ArrayList<String>();
	                                                    while (it.hasNext()) {
	                                                        String keyString = it.next();
	                                                        keylist.add(keyString);
	                                                        valuelist.add(jsons.getString(keyString));
	                                                    }

	                                                    keylist.add("LoginID");
	                                                    valuelist.add(uid);

	                                                    String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
	                                                    String values = ToolsUtils.getNewString(keylist, "", "fieldname");
	                                                    sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
	                                                            + values + ")";
	                                                    MCResult fanhui = DBService.getInstance()
	                                                            .sqlRequest(insert, sql, valuelist);
	                                                    if (!fanhui.isMCState()) {
	                                                        success = false;
	                                                        System.out.println("插入" + tableName + "失败！");
	                                                        break;
	                                                    } else {
	                                                        System.out.println("插入" + tableName + "成功！");
	                                                    }
	                                                }else {
	                                                    System.out.println("删除"+tableName+"失败！");
	                                                }
	                                            }else {
												    System.out.println("同步表有此条数据,不操作");
	                                            }
	                                        }
	                                    }
	                                }
	                            }else {
	                                System.out.println("查询失败");
	                            }
	                        } else {
	                            Iterator<String> it = json.keys();
	                            ArrayList<String> keylist = new ArrayList<String>();
	                            ArrayList<String> valuelist = new ArrayList<String>();
	                            while (it.hasNext()) {
	                                String keyString = it.next();
	                                keylist.add(keyString);
	                                valuelist.add(json.getString(keyString));
	                            }

	                            keylist.add("LoginID");
	                            valuelist.add(uid);

	                            String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
	                            String values = ToolsUtils.getNewString(keylist, "", "fieldname");
	                            sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
	                                    + values + ")";
	                            MCResult result = DBService.getInstance()
	                                    .sqlRequest(insert, sql, valuelist);
	                            if (!result.isMCState()) {
	                                success = false;
	                                System.out.println("插入" + tableName + "失败！");
	                                return false;
	                            } else {
	                                System.out.println("插入" + tableName + "成功！");
	                            }
	                        }
	                    }
	                } else {
	                    Iterator<String> it = json.keys();
	                    ArrayList<String> keylist = new ArrayList<String>();
	                    ArrayList<String> valuelist = new ArrayList<String>();
	                    while (it.hasNext()) {
	                        String keyString = it.next();
	                        keylist.add(keyString);
	                        valuelist.add(json.getString(keyString));
	                    }

	                    keylist.add("LoginID");
	                    valuelist.add(uid);

	                    String fieldsstr = ToolsUtils.getNewString(keylist, ",", "fieldname");
	                    String values = ToolsUtils.getNewString(keylist, "", "fieldname");
	                    sql = "insert into " + tableName + " (" + fieldsstr + ") values ("
	                            + values + ")";
	                    MCResult result = DBService.getInstance()
	                            .sqlRequest(insert, sql, valuelist);
	                    if (!result.isMCState()) {
	                        success = false;
	                        System.out.println("插入" + tableName + "失败！");
	                        return false;
	                    } else {
	                        System.out.println("插入" + tableName + "成功！");
	                    }
	                }
	            } else {
	                System.out.println("查询失败");
	            }

			} else if (primaryDB.equals("N")) {
				StringBuffer sb = new StringBuffer();
				sb.append("select * from " + tableName);
				MCResult mcresult = DBService.getInstance()
						.sqlRequest(query, sb.toString(), null);
				ArrayList<String> localIdList = new ArrayList<String>();
				JSONArray localArray = null;
				JSONObject obj;

				
				if (mcresult.isMCState()) {
					if (!mcresult.getMCValue().equals("")) {
						localArray = new JSONArray(mcresult.getMCValue());

						for (int i = 0; i < localArray.length(); i++) {
							JSONObject localJson = localArray.getJSONObject(i);
							localIdList.add(localJson.getString(primaryKey));
						}
					}
				}
				ArrayList<String> serverIdList = new ArrayList<String>();
				if(jsonArray.length()>0){
					for(int m=0;m<jsonArray.length();m++){
						obj = jsonArray.getJSONObject(m);
						String fid = obj.getString(primaryKey);
						serverIdList.add(fid);
					}
				}

				Collection<String> union = CollectionUtils.union(serverIdList,
						localIdList);
				LogUtils.v("SSDL", "localIdList:" + localIdList);
				LogUtils.v("SSDL", "serverIdList:" + serverIdList);
				LogUtils.v("SSDL", "union:" + union);

				ArrayList<String> beInsertList = new ArrayList<String>();
				ArrayList<String> beDeleteList = new ArrayList<String>();
				// 取交集，服务器数据较新的先删除再插入
				Collection<String> intersection = CollectionUtils.intersection(serverIdList, localIdList);
				if(intersection.size() > 0){
					ArrayList<String> list = (ArrayList<String>)intersection;
					for(int i = 0;i < list.size();i++){
						for(int j = 0;j<jsonArray.length();j++){
							JSONObject serverJson = jsonArray.getJSONObject(j);
							String serverFid = serverJson.getString("FID");
							if(serverFid.equals(list.get(i))){
								String serverDate;
								if (serverJson.isNull("FEDate")) {
									serverDate = serverJson.getString("FCDate");
								}else {
									serverDate = serverJson.getString("FEDate");
									if (serverDate == null || serverDate.equals("")){
										serverDate = serverJson.getString("FCDate");
									}
									}

								for(int k = 0;k<localArray.length();k++){
									JSONObject js = localArray.getJSONObject(k);
									String localFid = js.getString("FID");
									if(localFid.equals(serverFid)){
										String localDate;
										if (js.isNull("FEDate")) {
											localDate = js.getString("FCDate");
										} else {
											localDate = js.getString("FEDate");
											if (localDate == null || localDate.equals("")) {
												localDate = js.getString("FCDate");
											}
										}
										int x = ToolsUtils.compareDate(serverDate, localDate);
										if (x == 1) {
											beInsertList.add(list.get(i));
											beDeleteList.add(list.get(i));
										} else if (x == -1 || x == 0){
										} else {
											LogUtils.v("SSDL", "比对时间出现异常");
										}
									}
								}
							}
						}
					}
				}else {
					LogUtils.v("SSDL", "第一种情况没有交集");
				}

				// 取差集：只在服务器存在的数据需要插入
				Collection<String> subtract = CollectionUtils.subtract(union,localIdList);
				if(subtract.size() > 0){
					ArrayList<String> list = (ArrayList<String>) subtract;
					beInsertList.addAll(list);

				}else {
					LogUtils.v("SSDL", "情况2 pass");
				}
						Collection<String> subtract2 = CollectionUtils.subtract(union, serverIdList);
	                    if (subtract2.size() > 0) {
	                        // 情况3：只在本地存在且未进入上传记录的数据需要删除
	                        ArrayList<String> list = (ArrayList<String>) subtract2;
	                        StringBuffer sbinfids = new StringBuffer();
	                        if (list.size() > 0) {
	                            for (int m = 0; m < list.size(); m++) {
	                                sbinfids.append("?,");
	                            }
	                            String inFids = sbinfids.substring(0, sbinfids.length() - 1);
	                            LogUtils.v("SSDL", "查询commitTableIDs---inFids"
	                                    + inFids);
	                            String packageName = AccessServer.sysContext.getPackageName();
	                            String selectSql;

	                            if(packageName.equals("com.pelnolor.product")) {

	                                selectSql = "select c.commitTableIDs,t.FID,t.Status from " + tableName + " as t" + " left join WorkOrder_Commit as c on ','|| c.commitTableIDs||',' like '%,'||t."
	                                        +primaryKey+"||',%' where t.FID in (" + inFids + ")";
	                            }else {
	                                selectSql = "select c.commitTableIDs,t.FID from " + tableName + " as t" + " left join WorkOrder_Commit as c on ','|| c.commitTableIDs||',' like '%,'||t."
	                                        +primaryKey+"||',%' where t.FID in (" + inFids + ")";
	                            }
	                            MCResult results = DBService.getInstance().sqlRequest(query, selectSql, list);
	                            if (results.isMCState()) {
	                                if (!results.getMCValue().equals("")){
	                                    JSONArray commitTableIDs = new JSONArray(
	                                            results.getMCValue());
	                                    for (int j = 0; j < commitTableIDs.length(); j++) {
	                                        JSONObject row = commitTableIDs.getJSONObject(j);
	                                        if (row.has("commitTableIDs")){
												String value = row.getString("commitTableIDs");
	                                            if (value.equals("")){
												    System.out.println("packageName:"+packageName);

												    if(packageName.equals("com.pelnolor.product")){

													if(row.getString("Status")!=null&&row.getString("Status").equals("未处理")){
														beDeleteList.add(row.getString("FID"));
													}

												    }else{
													beDeleteList.add(row.getString("FID"));
												    }
	                                            }
	                                        }
	                                    }
	                                }
	                            }else {
	                                LogUtils.v("SSDL","查询失败");
	                            }
	                        }
	                    } else {
	                        LogUtils.v("SSDL", "情况3 pass");
	                    }
	                    // 删除
	                    StringBuffer sbdeletefids = new StringBuffer();
	                    if (beDeleteList.size() > 0) {
	                        for (int n = 0; n < beDeleteList.size(); n++) {
	                            sbdeletefids.append("?,");
	                        }
	                        String deleFids = sbdeletefids.substring(0, sbdeletefids.length() - 1);
	                        sql = "delete from " + tableName + " where " + primaryKey+
	                                " in (" + deleFids + ")";
	                        MCResult restDelete = DBService.getInstance()
	                                .sqlRequest(delete, sql, beDeleteList);
	                        if (restDelete.isMCState()){
	                            LogUtils.v("SSDL","删除"+tableName+ "成功！");
	                        }else {
	                            LogUtils.v("SSDL","删除"+tableName+ "失败！");
	                        }
	                    }


				// 插入合并的数据

				for(int l=0;l<jsonArray.length();l++){
					json = jsonArray.getJSONObject(l);
					if(beInsertList.contains(json.getString(primaryKey))){

							Iterator<String> it = json.keys();
							ArrayList<String> keylist = new ArrayList<String>();
							ArrayList<String> valuelist = new ArrayList<String>();
							while(it.hasNext()){
								String keyString = it.next();
								keylist.add(keyString);
								valuelist.add(json.getString(keyString));
							}

							keylist.add("LoginID");
							valuelist.add(uid);

							String fieldsstr = ToolsUtils.getNewString(keylist, ",",
									"fieldname");
							String values = ToolsUtils.getNewString(keylist, "",
									"fieldname");
							sql = "insert into " + tableName + " (" + fieldsstr
									+ ") values (" + values + ")";

							MCResult result = DBService.getInstance().sqlRequest(
									insert, sql, valuelist);
							if (!result.isMCState()) {
	                            success = false;
	                            LogUtils.v("SSDL", "插入" + tableName + "失败！");
	                            break;
	                        } else {
	                            LogUtils.v("SSDL", "插入" + tableName + "成功！");
	                        }
	                    }
				}
			}else if (primaryDB.equals("NS")){
	            // The condition is pasted into the SQL as written, so it must be a complete
	            // boolean expression over tableName's columns; it limits which local RecordIndex
	            // values count as matches.
	            String condition = objRaw.getString("SqlCondition");
	            StringBuffer sb = new StringBuffer();
	            sb.append("select "+ primaryKey + " from " + tableName);
	            MCResult mcresult = DBService.getInstance()
	                    .sqlRequest(query, sb.toString(), null);
	            if(mcresult.isMCState()) {
	                ArrayList<String> idList = new ArrayList<String>();
	                if (!TextUtils.isEmpty(mcresult.getMCValue())) {
	                    JSONArray localArray = new JSONArray(mcresult.getMCValue());
	                    for (int i = 0; i < localArray.length(); i++) {
	                        JSONObject localJson = localArray.getJSONObject(i);
	                        idList.add(localJson.get(primaryKey).toString());
	                    }
	                }
	                ArrayList<String> sameIdList = new ArrayList<>();
	                String packageName = AccessServer.sysContext.getPackageName();
	                ArrayList<String> sameRecordList = new ArrayList<>();
	                ArrayList<String> Fid0List = new ArrayList<>();
	                // crmmobile还需按RecordIndex去重
	                if("com.pelnolor.crmmobile".equals(packageName)){
	                    StringBuffer sql1 = new StringBuffer();
	                    // Only local rows satisfying the condition contribute RecordIndex values,
	                    // so rows outside it are never matched by RecordIndex.
	                    sql1.append("select RecordIndex" + " from " + tableName + " where "+condition);
	                    ArrayList<String> recordIndexList = new ArrayList<>();
	                    MCResult mcresult1 = DBService.getInstance()
	                            .sqlRequest(query, sql1.toString(), null);
	                    if(mcresult1.isMCState()){
	                        if(!TextUtils.isEmpty(mcresult1.getMCValue())){
	                            JSONArray localArray = new JSONArray(mcresult1.getMCValue());
	                            String recordIndex = "RecordIndex";
	                            for (int j = 0;j<localArray.length();j++){
	                                JSONObject localJson = localArray.getJSONObject(j);
	                                recordIndexList.add(localJson.get(recordIndex).toString());
	                            }
	                        }
	                    }
	                    for (int k = 0;k<jsonArray.length();k++){
	                        json = jsonArray.getJSONObject(k);
	                        if(json.has("FIsDel")){
	                            if("0".equals(json.get("FIsDel").toString())|| "False".equals(json.get("FIsDel").toString())){
	                                Fid0List.add(json.get(primaryKey).toString());
	                            }
	                        }else {
	                            Fid0List.add(json.get(primaryKey).toString());
	                        }
	                        if(idList.contains(json.get(primaryKey).toString())){
	                            sameIdList.add(json.get(primaryKey).toString());
	                        }
	                        if(json.has("RecordIndex")&&recordIndexList.contains(json.get("RecordIndex").toString())){

	                            sameRecordList.add(json.get("RecordIndex").toString());
	                        }
	                    }
	                    String deleFids = "";
	                    String deleRecords = "";
	                    StringBuffer sbdeletefids = new StringBuffer();
	                    StringBuffer sbdeleterecords = new StringBuffer();
	                    if(sameIdList.size() > 0) {

	                        for(int i =0;i<sameIdList.size();i++){
	                            sbdeletefids.append("?,");
	                        }
	                        deleFids = sbdeletefids.substring(0, sbdeletefids.length() - 1);
	                    }

	                    if(sameRecordList.size() > 0) {
	                        for(int j = 0;j < sameRecordList.size();j++) {
	                            sbdeleterecords.append("?,");
	                        }
	                        deleRecords = sbdeleterecords.substring(0, sbdeleterecords.length() - 1);
	                    }

	                    if (sameRecordList.size() > 0 && sameIdList.size() > 0) {
	                        // The condition applies only to the RecordIndex part: rows whose key
	                        // is in the key list are deleted regardless of it, while rows matched
	                        // only by RecordIndex must also satisfy it. Parameters are the keys
	                        // first, then the indices.
	                        sql = "delete from " + tableName + " where " + primaryKey
	                                + " in (" + deleFids + ") or (RecordIndex in (" + deleRecords + ") and " + condition +")";
	                        List<String> deleteParms = new ArrayList<String>(sameIdList);
	                        deleteParms.addAll(sameRecordList);
	                        DBService.getInstance().sqlRequest(delete, sql, deleteParms);
	                    }else if (sameRecordList.size() > 0){
	                        sql = "delete from " + tableName + " where RecordIndex in (" + deleRecords + ") and " + condition;
	                        DBService.getInstance().sqlRequest(delete, sql, sameRecordList);
	                    }else if (sameIdList.size() > 0){
	                        // With only key matches the condition plays no part in the delete.
	                        sql = "delete from " + tableName + " where " + primaryKey
	                                + " in (" + deleFids + ")";
	                        DBService.getInstance().sqlRequest(delete, sql, sameIdList);
	                    }

	                    for (int l = 0; l < jsonArray.length(); l++) {
	                        json = jsonArray.getJSONObject(l);
	                        if (Fid0List.contains(json.getString(primaryKey))) {

	                            Iterator<String> it = json.keys();
	                            ArrayList<String> keylist = new ArrayList<String>();
	                            ArrayList<String> valuelist = new ArrayList<String>();
	                            while (it.hasNext()) {
	                                String keyString = it.next();
	                                keylist.add(keyString);
	                                valuelist.add(json.getString(keyString));
	                            }

	                            keylist.add("LoginID");
	                            valuelist.add(uid);

	                            String fieldsstr = ToolsUtils.getNewString(keylist, ",",
	                                    "fieldname");
	                            String values = ToolsUtils.getNewString(keylist, "",
	                                    "fieldname");
	                            sql = "insert into " + tableName + " (" + fieldsstr
	                                    + ") values (" + values + ")";
	                            MCResult result = DBService.getInstance().sqlRequest(
	                                    insert, sql, valuelist);
	                            if (!result.isMCState()) {
	                                success = false;
	                                LogUtils.v("SSDL", "插入" + tableName + "失败！");
	                                break;
	                            } else {
	                                LogUtils.v("SSDL", "插入" + tableName + "成功！");
	                            }
	                        }
	                    }
	                }else {

	                    for(int k = 0; k < jsonArray.length(); k++){
	                        json = jsonArray.getJSONObject(k);
	                        if (json.has("FIsDel")) {
	                            if ("0".equals(json.get("FIsDel").toString()) || "False".equals(json.get("FIsDel").toString())) {
	                                Fid0List.add(json.get(primaryKey).toString());
	                            }
	                        } else {
	                            Fid0List.add(json.get(primaryKey).toString());
	                        }
	                        if (idList.contains(json.get(primaryKey).toString())) {
	                            sameIdList.add(json.get(primaryKey).toString());
	                        }
	                    }
	                    String deleFids = "";
	                    StringBuffer sbdeletefids = new StringBuffer();
	                    if (sameIdList.size() > 0) {
	                        for (int j = 0; j < sameIdList.size(); j++) {
	                            sbdeletefids.append("?,");
	                        }
	                        deleFids = sbdeletefids.substring(0, sbdeletefids.length() - 1);
	                    }

	                    if (sameIdList.size() > 0) {
	                        sql = "delete from " + tableName + " where " + primaryKey
	                                + " in (" + deleFids + ")";
	                        DBService.getInstance().sqlRequest(delete, sql, sameIdList);
	                    }

	                    for (int l = 0; l < jsonArray.length(); l++) {

	                        json = jsonArray.getJSONObject(l);
	                        if (Fid0List.contains(json.getString(primaryKey))) {

	                            Iterator<String> it = json.keys();
	                            ArrayList<String> keylist = new ArrayList<String>();
	                            ArrayList<String> valuelist = new ArrayList<String>();
	                            while (it.hasNext()) {
	                                String keyString = it.next();
	                                keylist.add(keyString);
	                                valuelist.add(json.getString(keyString));
	                            }

	                            keylist.add("LoginID");
	                            valuelist.add(uid);

	                            String fieldsstr = ToolsUtils.getNewString(keylist, ",",
	                                    "fieldname");
	                            String values = ToolsUtils.getNewString(keylist, "",
	                                    "fieldname");
	                            sql = "insert into " + tableName + " (" + fieldsstr
	                                    + ") values (" + values + ")";
	                            MCResult result = DBService.getInstance().sqlRequest(
	                                    insert, sql, valuelist);
	                            if (!result.isMCState()) {
	                                success = false;
	                                LogUtils.v("SSDL", "插入" + tableName + "失败！");
	                                break;
	                            } else {
	                                LogUtils.v("SSDL", "插入" + tableName + "成功！");
	                            }
	                        }
	                    }
	                }
	            }
	        }
		} catch (Exception ex) {
			success = false;
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * 更新词典控制表
	 * @param buffMap
	 * @param controlMap
	 * @param db  数据库对象
	 * @return
	 */
	public boolean dicDataInDB(HashMap<DicControlBean, JSONArray> buffMap,Map<String,String> controlMap,SQLiteDatabase db){
		 // Applies dictionary rows inside one transaction on a connection the caller supplies. For
		 // each table in buffMap it stamps the new UpdateTime into WorkOrder_DicControl, then for
		 // each row deletes any local row with the same value in the table's key column, taken
		 // from controlMap, and inserts the new row unless FIsDel is "1" or "True". Returns true
		 // when the batch committed, leaving the connection open; after a failure it closes the
		 // connection.
		 String tableName,time,mainKey,keys="",placeholders="";
		 JSONObject json;
		 StringBuffer sb;
		 DicControlBean dicControlBean;
		 SQLiteStatement stat;
		 JSONArray valueArray;
		try {
			db.beginTransaction();
			Iterator<DicControlBean> io = buffMap.keySet().iterator();
			sb = new StringBuffer();
			while(io.hasNext()){
				dicControlBean = io.next();
				tableName = dicControlBean.getTableName();
				time = dicControlBean.getUpdateTime();
				mainKey = controlMap.get(tableName);
				// The control time is written before the rows, but both sit in the same
				// transaction, so a failure that aborts the batch rolls the time back too.
				db.execSQL("update WorkOrder_DicControl set UpdateTime = ? where TableName = ?",new String[]{time,tableName});
				
				LogUtils.v("SSDL", "更新控制表："+ tableName + "-"+time);
				valueArray = buffMap.get(dicControlBean);
				LogUtils.v("SSDL", tableName + "数量：" + valueArray.length());
				keys = "";
				placeholders = "";
				boolean hasFisDelAndValue1 = false;
				for(int i=0;i<valueArray.length();i++){
					hasFisDelAndValue1 = false;
					// The buffer is only non-empty after an earlier row, so each row starts with
					// fresh column and placeholder strings; the first row uses the empty ones set
					// above.
					if(sb!=null&&sb.length()>0){
						sb = new StringBuffer();
						keys = "";
						placeholders = "";
					}
					try {
						json = valueArray.getJSONObject(i);
						Iterator<String> it = json.keys();
						while(it.hasNext()){
							String strKey = it.next();
							// Each key adds ,key and ,? and the leading comma is cut afterwards: a
							// row {"FID":"7","Name":"x"} yields insert into T(FID,Name) values
							// (?,?). A row with no keys makes substring(1) throw, which is not a
							// JSONException and so aborts the whole batch.
							keys += "," + strKey;
							if("FIsDel".equals(strKey)){
								if("1".equals(json.get("FIsDel").toString()) || "True".equals(json.get("FIsDel").toString())){
									hasFisDelAndValue1 = true ;
								}
							}
							placeholders += ",?";
						}
						keys = keys.substring(1);
						placeholders = placeholders.substring(1);
						
						sb.append("insert into "+tableName);
						sb = sb.append("("+keys+") values ("+placeholders+")");
						stat = db.compileStatement(sb.toString().trim());
						
						int k=1;
						Iterator<String> ita = json.keys();
						// Values are bound by walking the keys a second time; both passes go over
						// the same unchanged object, so position k matches the k-th column. Every
						// value is bound as text.
						while(ita.hasNext()){
							stat.bindString(k, json.getString(ita.next()));
							k++;
						}
						// The delete by key runs for every row before the insert decision, so a
						// row flagged deleted removes the local copy and inserts nothing, while an
						// ordinary row replaces it.
						String mainValue = String.valueOf(json.get(mainKey));
						String deletesql = "delete from "+ tableName + " where "+ mainKey + " = ?";
						LogUtils.v("SSDL", "delete sql:" + deletesql);
						if(json!=null){
							db.execSQL(deletesql, new Object[] { mainValue });
							// 标记为已删除的记录只删除不插入
							if(!hasFisDelAndValue1){
								stat.executeInsert();
							}
						}
						stat.close();
					} catch (JSONException e) {
						LogUtils.e("SSDL", e.getMessage());
					}
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			// Ending without setTransactionSuccessful rolls back every table's changes, including
			// the control times.
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}

		return false;
	}

	/**
	 * 插入用户信息
	 * 
	 * @param LoginName
	 * @param UserID
	 * @param Otpticket
	 * @param warrant
	 * @param JsonContent
	 * @param U1
	 * @param U2
	 * @param U3
	 * @param U4
	 * @param U5
	 * @return
	 */
	public boolean InsertUserInfoAndWarrentInfo(String LoginName, String UserID,
			String Otpticket, ArrayList<WarrantInfo> warrant,String JsonContent,String U1,String U2,String U3,String U4,String U5) {
		// Stores the user row and replaces the user's warrant rows in one transaction, holding
		// both the instance monitor and the write lock. The user row is upserted through the
		// ten-argument insertuerinfo; only when that reports success are all warrantinfo rows for
		// UserID deleted and one row inserted per non-null WarrantInfo. A null warrant list throws
		// at size(), which is caught, so the method returns false.
		synchronized (this) {
			SQLiteDatabase db = null;
			boolean susscess = true;
			int len = 0;
			try {
				LogUtils.v("SSDL", "InsertUserInfoAndWarrentInfo-----lock");
				writeLock.writeLock().lock();

				len = warrant.size();
				db = getWritableDatabase();
				db.beginTransaction();
				susscess = insertuerinfo(db, UserID, LoginName, Otpticket, JsonContent,U1,U2,U3,U4,U5);
				// When insertuerinfo fails the warrant rows are left untouched, yet the
				// transaction is still marked successful below and the method returns false.
				if (susscess) {
					db.execSQL("delete from warrantinfo where UserID = ?",
							new Object[] { UserID });
					for (int i = 0; i < len; i++) {
						WarrantInfo warr = warrant.get(i);
						if (warr != null) {
							System.out.println("warrant.getEntetel():"+warr.getEntetel());
							System.out.println("warrant.getSafetip():"+warr.getSafetip());
							// Thirteen columns bound in order. UserID here comes from each
							// WarrantInfo while the delete above used the UserID argument, so the
							// two must agree for the old rows to be replaced rather than kept
							// alongside.
							db.execSQL(
									"insert into warrantinfo(UserID, OrganCompany, Pressionlist, PressionlistID,"
											+ "OrganCompanylist, WarrantVersion,"
											+ "WarrantGUID, WarrantFileID,"
											+ "WarrantStatus, WarrantLinkPath,"
											+ "WarrantNameLinkPath,EnteUserID,EnteWarrantID) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] { warr.getUserID(),
											warr.getOrganCompany(),
											warr.getPressionlist(),
											warr.getPressionlistID(),
											warr.getOrganCompanylist(),
											warr.getWarrantVersion(),
											warr.getWarrantGUID(),
											warr.getWarrantFileID(),
											warr.getWarrantStatus(),
											warr.getWarrantLinkPath(),
											warr.getWarrantNameLinkPath(),warr.getEnteUserID(),warr.getEnteWarrantID() });
						}
					}
				}
				// Reached on both outcomes of insertuerinfo; an exception anywhere above skips it
				// and the catch rolls back the user row and warrant rows together.
				db.setTransactionSuccessful();
				db.endTransaction();
				return susscess;
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
				LogUtils.v("SSDL", "InsertUserInfoAndWarrentInfo-----unlock");
			}
			return false;
		}
	}

	/**
	 * 插入用户信息
	 * 
	 * @param LoginName
	 * @param UserID
	 * @param Otpticket
	 * @param warrant
	 * @return
	 */
	public boolean InsertUserInfoAndWarrentInfo(String LoginName, String UserID,
			String Otpticket, ArrayList<WarrantInfo> warrant) {
		// Same flow as the overload above, but through the four-argument insertuerinfo, so only
		// the basic user columns are written.
		synchronized (this) {
			SQLiteDatabase db = null;
			boolean susscess = true;
			int len = 0;
			try {
				LogUtils.v("SSDL", "InsertUserInfoAndWarrentInfo-----lock");
				writeLock.writeLock().lock();
				len = warrant.size();
				db = getWritableDatabase();
				db.beginTransaction();
				susscess = insertuerinfo(db, UserID, LoginName, Otpticket);
				if (susscess) {
					db.execSQL("delete from warrantinfo where UserID = ?",
							new Object[] { UserID });
					for (int i = 0; i < len; i++) {
						WarrantInfo warr = warrant.get(i);
						if (warr != null) {
							System.out.println("warrant.getEntetel():"+warr.getEntetel());
							System.out.println("warrant.getSafetip():"+warr.getSafetip());
							db.execSQL(
									"insert into warrantinfo(UserID, OrganCompany, Pressionlist, PressionlistID,"
											+ "OrganCompanylist, WarrantVersion,"
											+ "WarrantGUID, WarrantFileID,"
											+ "WarrantStatus, WarrantLinkPath,"
											+ "WarrantNameLinkPath,EnteUserID,EnteWarrantID) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] { warr.getUserID(),
											warr.getOrganCompany(),
											warr.getPressionlist(),
											warr.getPressionlistID(),
											warr.getOrganCompanylist(),
											warr.getWarrantVersion(),
											warr.getWarrantGUID(),
											warr.getWarrantFileID(),
											warr.getWarrantStatus(),
											warr.getWarrantLinkPath(),
											warr.getWarrantNameLinkPath(),warr.getEnteUserID(),warr.getEnteWarrantID() });
						}
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				return susscess;
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
				LogUtils.v("SSDL", "InsertUserInfoAndWarrentInfo-----unlock");
			}
			return false;
		}
	}

	/**
	 * 保存用户基本信息
	 * 
	 * @param db
	 * @param UserID
	 * @param UserName
	 * @param UserTel
	 * @return
	 */
	public boolean insertuerinfo(SQLiteDatabase db, String UserID,
			String UserName, String UserTel) {
		// Upserts a userinfo row keyed by UserID on the caller's connection, taking no lock or
		// transaction itself; both callers here already hold the write lock and an open
		// transaction. The login name and the entetel and safetip values come from preferences,
		// not from the parameters. Returns false only when an exception was thrown; the row id
		// returned by insert is not checked.
		boolean sign = true;
		Cursor cursor = null;
		String sloginname = MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue("loginname");
		try {
			LogUtils.v("SSDL", "insertuerinfo-----lock");
			ContentValues values = new ContentValues();
			cursor = db.rawQuery("select  * from userinfo where UserID=?",
					new String[] { UserID });
			// No existing row for UserID means insert; one or more means every matching row is
			// updated.
			if (cursor == null || cursor.getCount() == 0) {

				values.put("UserID", UserID);
				values.put("UserName", UserName);
				values.put("UserTel", UserTel);
				values.put("LoginName", sloginname);

				values.put("entetel", MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue(
						"entetel"));
				values.put("safetip", MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue(
						"safetip"));
				// The nullColumnHack is null, so insert relies on values holding at least the
				// columns put above.
				db.insert(
						"userinfo",
						null,
						values);
			} else {
				db.execSQL(
						"update userinfo set UserName = ? , UserTel = ? , entetel = ? , safetip = ? ,LoginName=? where UserID = ?",
						new String[] { UserName, UserTel,
								MyPreferencesHelper.getInstance(AccessServer.sysContext)
										.getStringValue("entetel"),
								MyPreferencesHelper.getInstance(AccessServer.sysContext)
										.getStringValue("safetip"), sloginname, UserID });
			}

		} catch (Exception e) {
			sign = false;
			LogUtils.v("SSDL", e.getMessage().toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			LogUtils.v("SSDL", "insertuerinfo-----unlock");
		}
		return sign;
	}

	/**
	 * 保存用户基本信息
	 * 
	 * @param db
	 * @param UserID
	 * @param UserName
	 * @param UserTel
	 * @param JsonContent
	 * @param U1
	 * @param U2
	 * @param U3
	 * @param U4
	 * @param U5
	 * @return
	 */
	public boolean insertuerinfo(SQLiteDatabase db, String UserID,
			String UserName, String UserTel,String JsonContent,String U1,String U2,String U3,String U4,String U5) {
		// Same upsert as the four-argument version, also writing JsonContent and U1 through U5 in
		// both the insert and the update.
		boolean sign = true;
		Cursor cursor = null;
		String sloginname = MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue("loginname");
		try {
			LogUtils.v("SSDL", "insertuerinfo-----lock");
			ContentValues values = new ContentValues();
			cursor = db.rawQuery("select  * from userinfo where UserID=?",
					new String[] { UserID });
			if (cursor == null || cursor.getCount() == 0) {

				values.put("UserID", UserID);
				values.put("UserName", UserName);
				values.put("UserTel", UserTel);
				values.put("LoginName", sloginname);

				values.put("entetel", MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue(
						"entetel"));
				values.put("safetip", MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue(
						"safetip"));

				values.put("JsonContent",JsonContent);
				values.put("U1", U1);
				values.put("U2", U2);
				values.put("U3", U3);
				values.put("U4", U4);
				values.put("U5", U5);

				db.insert(
						"userinfo",
						null,
						values);
			} else {
				// Twelve parameters bound in order, the last being UserID for the where clause.
				db.execSQL(
						"update userinfo set UserName = ? , UserTel = ? , entetel = ? , safetip = ? ,LoginName=?, JsonContent=?, U1=?,U2=?,U3=?,U4=?,U5=?where UserID = ?",
						new String[] { UserName, UserTel, MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue(
								"entetel"), MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue(
								"safetip"),sloginname,JsonContent,U1,U2,U3,U4,U5,UserID });
			}

		} catch (Exception e) {
			sign = false;
			LogUtils.v("SSDL", e.getMessage().toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			LogUtils.v("SSDL", "insertuerinfo-----unlock");
		}
		return sign;
	}

	/**
	 * 刷新warrent
	 * 
	 * @param ppsList
	 * @return
	 */
	public int refreshWarrentFile(List<String> ppsList) {
		// Downloads warrant files one id at a time: the old WarrantFile.txt for the id is deleted,
		// the address stored in preferences under warrantFileAdress is requested with the id and
		// the fileload preference appended, and the response stream goes to ToolsUtils.XZip.
		// Returns how many ids XZip reported as successful; a failure for one id is logged and the
		// loop moves on.
		synchronized (this) {
			URL url = null;
			HttpURLConnection urlCon = null;
			int succount = 0;
			InputStream input = null;
			int isFirst = 0;
			int fiesCount = ppsList.size();
			String PPSID;
			for (int i = 0; i < fiesCount; i++) {
				PPSID = ppsList.get(i);

				// The old file is removed before the request, so an id whose download fails is
				// left with no WarrantFile.txt at all.
				String filepath = AccessServer.WHFilePath + File.separator + PPSID + File.separator + "WarrantFile.txt";
				File f = new File(filepath);
				if (f.exists()) {
					f.delete();
				}

				try {
					// The stored address is used as a prefix with nothing inserted, so it must
					// already end where query parameters can follow.
					url = new URL(MyPreferencesHelper.getInstance(AccessServer.sysContext)
							.getStringValue("warrantFileAdress")
							+ "WarrantFileFID=" + PPSID + "&&FilePathType="
							+ MyPreferencesHelper.getInstance(AccessServer.sysContext)
							.getStringValue("fileload"));

					urlCon = (HttpURLConnection) url.openConnection();
					urlCon.setReadTimeout(60000);// 设置读取数据超时
					urlCon.setConnectTimeout(60000);// 设置连接超时
					input = urlCon.getInputStream();
					// isFirst counts streams opened so far, so it is 1 for the first id whose
					// connection succeeds even if earlier ids failed; XZip receives that count.
					isFirst++;
					if (input != null) {
						// Only a true result from XZip counts toward the returned total.
						boolean issus = ToolsUtils.XZip(PPSID, input, isFirst);
						if (issus) {
							succount++;
						}
					}

				} catch (Exception e) {
					LogUtils.e("SSDL", e.getMessage());
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							LogUtils.e("SSDL", e.getMessage());
						}
					}
				}
			}
			return succount;
		}
	}
	

	/**
	 * 查询warrentfilename
	 * 
	 * @return
	 */
	public ArrayList<String> selectfilenames(String useid) {
		// Returns the distinct WarrantFileID values of the user's warrant rows in first-seen
		// order, or null after an exception.
		synchronized (this) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			String PressionlistID = "";
			ArrayList<String> list = new ArrayList<String>();
			try {
				LogUtils.v("SSDL", "selectfilenames--—前---unlock");
				// These checks only log the lock state before blocking on it; they do not change
				// whether or when the lock is taken.
				if(writeLock.isWriteLockedByCurrentThread()){
				LogUtils.v("SSDL", "selectfilenames--—前-  isWriteLockedByCurrentThread--unlock");
				}
				if(writeLock.isWriteLocked()){
					LogUtils.v("SSDL", "selectfilenames--—前-  isWriteLocked--unlock");
				}
				writeLock.writeLock().lock();
				LogUtils.v("SSDL", "selectfilenames---后--unlock");
				db = getWritableDatabase();
				db.beginTransaction();
				cursor = db.rawQuery(
						"select WarrantFileID from warrantinfo where UserID = ?",
						new String[] { useid });
				if (cursor != null) {
					while (cursor.moveToNext()) {
						PressionlistID = cursor.getString(cursor
								.getColumnIndex("WarrantFileID"));
						// contains keeps each id once; the list stays small enough for a linear
						// check per row.
						if (!list.contains(PressionlistID)) {
							list.add(PressionlistID);
						}
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				return list;
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				if (db != null) {
				db.endTransaction();
				}
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
				LogUtils.v("SSDL", "selectfilenames----unlock");
			}

		}
	}

	/**
	 * 根据fpsis查询warrant_id逻辑
	 * 
	 * @param aid
	 * @return
	 */
	public String SelectaidWarrentInfo(String aid) {
		// Looks up warrant rows by PressionlistID and returns WarrantGUID-WarrantVersion of the
		// last row read, or an empty string when none match. Example: rows (g1, 2) and (g2, 3)
		// give g2-3.
		synchronized (this) {
			LogUtils.v("SSDL", "SelectaidWarrentInfo-----unlock");
			// Locked before the try, so the finally block's unlock always pairs with a lock that
			// was actually acquired.
			writeLock.writeLock().lock();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			String sqlstr = "";
			String sginame = "";
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				sqlstr = "select * from warrantinfo where PressionlistID=?";
				cursor = db.rawQuery(sqlstr, new String[] { aid });

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						String WarrantGUID = cursor.getString(cursor
								.getColumnIndex("WarrantGUID"));
						String WarrantVersion = cursor.getString(cursor
								.getColumnIndex("WarrantVersion"));

						// Each row overwrites the previous value, so only the last row read
						// counts.
						sginame = WarrantGUID + "-" + WarrantVersion;
					}
				}

				db.setTransactionSuccessful();
				db.endTransaction();
				return sginame;
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
				LogUtils.v("SSDL", "SelectaidWarrentInfo-----unlock");
			}
			// Reached only after an exception; it returns whatever the loop had built by then,
			// usually the empty string.
			return sginame;
		}
	}

	/**
	 * 查询保单file根据fpsis
	 * 
	 * @param aid
	 * @return
	 */
	public String SelectWarrentfile(String aid) {
		// Returns the WarrantFileID of the last warrant row with this PressionlistID, or an empty
		// string when none match or an error occurs before a row is read.
		synchronized (this) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			String sqlstr = "";
			String ppsid = "";
			try {
				LogUtils.v("SSDL", "SelectWarrentfile-----unlock");
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				sqlstr = "select * from warrantinfo where PressionlistID=?";
				cursor = db.rawQuery(sqlstr, new String[] { aid });

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						ppsid = cursor.getString(cursor
								.getColumnIndex("WarrantFileID"));
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				return ppsid;
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
				LogUtils.v("SSDL", "SelectWarrentfile-----unlock");
			}
			return ppsid;
		}
	}

	/**
	 * 删除方法
	 * 
	 * @param sql
	 * @return
	 */
	public boolean MCDelete(String sql) {
		// Public variant of the delete helper for a complete statement with no parameters, run in
		// its own transaction under the write lock; returns whether it ran without an exception.
		SQLiteDatabase db = null;
		boolean sign = false;
		try {
			LogUtils.v("SSDL", "MCDelete-----unlock");
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL(sql);
			db.setTransactionSuccessful();
			db.endTransaction();
			sign = true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			if (db != null) {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
			LogUtils.v("SSDL", "MCDelete-----unlock");
		}
		return sign;
	}

	/**
	 * 执行修改方法
	 * 
	 * @param sql
	 * @param parms
	 * @return
	 */
	public boolean sqlrequestupda(String sql, Object[] parms) {
		// Public twin of MCupdate: one parameterised statement in its own transaction. Only
		// SQLException is caught, so other runtime exceptions reach the caller after the
		// connection is closed and the lock released.
		SQLiteDatabase db = null;
		boolean sign = false;
		try {
			LogUtils.v("SSDL", "sqlrequestupda-----unlock");
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			db.beginTransaction();
			if (parms != null) {
				db.execSQL(sql, parms);
			} else {
				db.execSQL(sql, null);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			sign = true;
		} catch (SQLException e) {
			LogUtils.e("SSDL", e.getMessage());
			if (db != null) {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
			LogUtils.v("SSDL", "sqlrequestupda-----unlock");
		}
		return sign;
	}

	/**
	 * 查询上传数据记录 (根据loginId)
	 * 
	 */
	public ArrayList<CommitBean> selectCommitData(String loginId) {
		// Loads the pending upload records for one login, those with IsUpload equal to 0, ordered
		// by num, as CommitBeans. LoginID is set from the argument rather than read from the row.
		// Returns an empty list when no rows match, and the rows read so far after an error.
		synchronized (this) {
			ArrayList<CommitBean> resList = new ArrayList<CommitBean>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				LogUtils.v("SSDL", "selectCommitData--2----1--unlock");
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "select * from WorkOrder_Commit where LoginID = ? and IsUpload = ? order by num";
				cursor = db.rawQuery(sql, new String[] { loginId,"0" });
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CommitBean bean = new CommitBean();
						bean.setTime(cursor.getString(cursor.getColumnIndex("Time")));
						bean.setLoginID(loginId);
						bean.setWarrantID(cursor.getString(cursor
								.getColumnIndex("WarrantID")));
						bean.setFID(cursor.getString(cursor
								.getColumnIndex("FID")));
						bean.setInterName(cursor.getString(cursor
								.getColumnIndex("InterfaceName")));
						bean.setCmdName(cursor.getString(cursor
								.getColumnIndex("CmdName")));
						bean.setMapping(cursor.getString(cursor
								.getColumnIndex("Mapping")));
						bean.setNum(cursor.getInt(cursor.getColumnIndex("num")));
						bean.setCompanySign(cursor.getString(cursor.getColumnIndex("CompanySign")));
						bean.setVersion(cursor.getString(cursor.getColumnIndex("Version")));
						resList.add(bean);
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
				LogUtils.v("SSDL", "selectCommitData--2----2--unlock");
			}
			return resList;
		}
	}

	/**
	 * Reads every WorkOrder_Commit row from mccCopy.db with no login or upload filter, also
	 * filling ErrorString, IsUpload and commitTableIDs. Errors are logged and the rows already
	 * read are returned.
	 */
	public ArrayList<CommitBean> selectCommitData2(Context context) {
		synchronized (this) {
			ArrayList<CommitBean> resList = new ArrayList<CommitBean>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				LogUtils.v("SSDL", "selectCommitData--2----1--unlock");
				writeLock.writeLock().lock();
				// Opens the copy database, not mcc.db, but still takes the same lock as every
				// main-database method.
				db = getWritableDatabase2();
				db.beginTransaction();
				String sql = "select * from WorkOrder_Commit";
				cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CommitBean bean = new CommitBean();
						bean.setTime(cursor.getString(cursor.getColumnIndex("Time")));
						bean.setLoginID(cursor.getString(cursor.getColumnIndex("LoginID")));
						bean.setWarrantID(cursor.getString(cursor
								.getColumnIndex("WarrantID")));
						bean.setFID(cursor.getString(cursor
								.getColumnIndex("FID")));
						bean.setInterName(cursor.getString(cursor
								.getColumnIndex("InterfaceName")));
						bean.setCmdName(cursor.getString(cursor
								.getColumnIndex("CmdName")));
						bean.setMapping(cursor.getString(cursor
								.getColumnIndex("Mapping")));
						bean.setNum(cursor.getInt(cursor.getColumnIndex("num")));
						bean.setErrString(cursor.getString(cursor.getColumnIndex("ErrorString")));
						bean.setCompanySign(cursor.getString(cursor.getColumnIndex("CompanySign")));
						bean.setVersion(cursor.getString(cursor.getColumnIndex("Version")));
						bean.setIsUpload(cursor.getInt(cursor.getColumnIndex("IsUpload")));
						bean.setCommitTableIDs(cursor.getString(cursor.getColumnIndex("commitTableIDs")));
						resList.add(bean);
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
				LogUtils.v("SSDL", "selectCommitData--2----2--unlock");
			}
			return resList;
		}
	}


	/**
	 * 根据时间删除一条记录
	 * 
	 * @param time
	 */
	public void deleCommitData(String time) {
		// Deletes every upload record whose Time equals the argument, so records sharing a
		// timestamp go together; errors are only printed.
		synchronized (this) {
		SQLiteDatabase db = null;
		try {
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			db.beginTransaction();
			String sql = "delete from WorkOrder_Commit where Time = ?";
			db.execSQL(sql, new Object[] { time });

			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			if (db != null) {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
		}
		}
	}

	/**
	 * 根据时间删除一条记录
	 *
	 * @param time
	 */
	public void deleteCommitSlices(String time) {
		// Same as deleCommitData but for WorkOrder_Slices, matched on orderTime.
		synchronized (this) {
			SQLiteDatabase db = null;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "delete from WorkOrder_Slices where orderTime = ?";
				db.execSQL(sql, new Object[] { time });

				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
			}
		}
	}

	/**
	 * 插入一条上传记录
	 */
	public void insertCommitData2(CommitBean bean) {
		// Inserts one upload record; the thirteen values are bound in the order of the column
		// list, so a new column must be added to both at the same position.
		synchronized (this) {
			SQLiteDatabase db = null;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "insert into WorkOrder_Commit(FID,Time,LoginID,WarrantID,InterfaceName,CmdName,Mapping,IsUpload,num,CompanySign,Version,ErrorString,commitTableIDs" +
						") values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql,
						new Object[] { bean.getFID(), bean.getTime(), bean.getLoginID(),
								bean.getWarrantID(), bean.getInterName(),
								bean.getCmdName(), bean.getMapping() ,bean.getIsUpload(),bean.getNum(),bean.getCompanySign(),bean.getVersion(),bean.getErrString()
						,bean.getCommitTableIDs()});
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
			}

		}
	}



	/**
	 * 根据等单号查询warrantFileid
	 */
	public String getwid(String aid) {
		// Returns the PressionlistID of the last warrant row with the given WarrantFileID, or an
		// empty string when none match or an error occurs.
		synchronized (this) {
		String PressionlistID = "";
		SQLiteDatabase db = null;
		String sql1 = "";
		Cursor cursor = null;
		try {
			LogUtils.v("SSDL", "getwid--2---17--unlock");
			writeLock.writeLock().lock();
			// Unlike the other warrant lookups this one runs without a transaction, though still
			// under the lock.
			db = getWritableDatabase();
			sql1 = "select * from warrantinfo where WarrantFileID = ?";
			cursor = db.rawQuery(sql1, new String[] { aid });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					PressionlistID = cursor.getString(cursor
							.getColumnIndex("PressionlistID"));
				}
			}
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
			LogUtils.v("SSDL", "getwid--2---17--unlock");
		}
		return PressionlistID;
		}
	}

	/**
	 * 查询词典控制表中各表的更新时间与主键，控制表中没有的表插入一条空记录
	 * 
	 * @param tablenamelist
	 * @param db
	 * @return
	 */
	public List<Object> getTableJson(List<String> tablenamelist,
			SQLiteDatabase db) {
		// Reads, on the caller's connection and without locking, the last update time and key
		// column of each requested table from WorkOrder_DicControl, and inserts an empty control
		// row for any table not listed there. Element 0 of the result is a JSONObject of table
		// name to UpdateTime and element 1 a map of table name to TablePK; a newly added table
		// gets an empty time and no map entry.
		Cursor cursor = null;
		ArrayList<Object> listobj = new ArrayList<Object>();
		String uid = MyPreferencesHelper.getInstance(AccessServer.sysContext)
				.getStringValue("UserID");
		try {
			LogUtils.v("SSDL", "getTableJson-----unlock");
			// A null or empty list returns an empty list, so callers reading elements 0 and 1 must
			// check the size first.
			if (tablenamelist != null && tablenamelist.size() > 0) {
				JSONObject tableJson = new JSONObject();
				String sql = "";
				String tableName = "";
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < tablenamelist.size(); i++) {
					tableName = tablenamelist.get(i);
					sql = "select * from WorkOrder_DicControl where TableName = ?";
					cursor = db.rawQuery(sql, new String[] { tableName});

					Log.e("hhs", sql);

					if (cursor != null && cursor.getCount() > 0) {
						// When a table has several control rows, the last one read wins for both
						// the time and the key column.
						while (cursor.moveToNext()) {
							cursor.getString(cursor.getColumnIndex("UpdateTime"));
							tableJson.put(tableName, cursor.getString(cursor.getColumnIndex("UpdateTime")));
							//主键pk值
							map.put(tableName, cursor.getString(cursor.getColumnIndex("TablePK")));
						}
					} else {
						tableJson.put(tableName, "");
						db.execSQL("insert into WorkOrder_DicControl (TableName,UserID,UpdateTime,TablePK) values (?,?,?,?)",new Object[]{tableName,uid,"",""});
					}
					// The same two objects are appended once per table, so n tables give 2n
					// entries alternating between them; elements 0 and 1 already hold the complete
					// results.
					listobj.add(tableJson);
					listobj.add(map);
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listobj;
	}

	/**
	 * 清空表
	 * 
	 * @param tableNames
	 * @return
	 */
	public synchronized boolean clearTables(List<String> tableNames) {
		// Empties each named table with a plain delete and returns true only when all deletes ran.
		SQLiteDatabase db = null;
		try {
			writeLock.writeLock().lock();
			db = getWritableDatabase();
			List<String> sqls = new ArrayList<String>();
			for (String name : tableNames) {
				sqls.add("delete from " + name);
			}

			// No transaction here: every delete commits on its own, so a failure part-way leaves
			// the earlier tables already cleared.
			for (int i = 0; i < sqls.size(); i++) {
				db.execSQL(sqls.get(i));
			}
			return true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.writeLock().unlock();
		}
	}

	/**
	 * insert线程数据
	 */
	public void insertThread(ThreadInfo info){
		// Records one download thread row with its id, url, start, end and finished values, in its
		// own transaction under the lock.
		synchronized (this) {
			SQLiteDatabase db = null;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "insert into ThreadInfo(threadId,url,starts,ends,finished" +
						") values (?,?,?,?,?)";
				db.execSQL(sql,
						new Object[] { info.getId(), info.getUrl(), info.getStart(),
								info.getEnd(),info.getFinished()
						});
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
			}
		}
	}



	/**
	 * delete线程数据
	 */
	public void deleteThread(String url,String thread_Id){
		// Removes the thread row identified by url together with threadId; a call matching no row
		// changes nothing.
		synchronized (this) {
			SQLiteDatabase db = null;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "delete from ThreadInfo where url =? and threadId = ?";
				db.execSQL(sql,
						new Object[] { url, thread_Id
						});
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
			}
		}
	}


	/**
	 * update线程数据
	 */
	public void updateThread(String url,String thread_Id,int finished){
		// Sets the finished value of the row matching url and threadId; no matching row changes
		// nothing and is not reported.
		synchronized (this) {
			SQLiteDatabase db = null;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "update ThreadInfo set finished = ? where url = ? and threadId = ?";
				db.execSQL(sql,
						new Object[] {finished ,url, thread_Id
						});
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				if (db != null) {
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.writeLock().unlock();
			}
		}
	}


	/**
	 * select线程数据
	 */
	public List<ThreadInfo> getThreads(String url){
		// Returns all thread rows for the url as ThreadInfo objects, an empty list when there are
		// none.
		synchronized (this) {
			SQLiteDatabase db = null;
			List<ThreadInfo> list = null;
			Cursor cursor = null;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				list = new ArrayList<ThreadInfo>();
				String sql = "select * from ThreadInfo where url = ?";
				cursor = db.rawQuery(sql, new String[] { url });
				while (cursor.moveToNext()) {
					ThreadInfo thread = new ThreadInfo();
					thread.setId(cursor.getString(cursor.getColumnIndex("threadId")));
					thread.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					thread.setStart(cursor.getInt(cursor.getColumnIndex("starts")));
					thread.setEnd(cursor.getInt(cursor.getColumnIndex("ends")));
					thread.setFinished(cursor.getInt(cursor.getColumnIndex("finished")));
					list.add(thread);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				db.endTransaction();
			} finally {
				if (db != null) {
					db.close();
				}
				if(cursor != null){
					cursor.close();
				}
				writeLock.writeLock().unlock();
			}

			return list;

		}
	}


	/**
	 * True when at least one ThreadInfo row has this url and threadId, false when none or on
	 * error.
	 */
	public boolean isExists(String url,String thread_Id){
		synchronized (this) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			boolean exists = false;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "select * from ThreadInfo where url = ? and threadId = ?";
				cursor = db.rawQuery(sql, new String[] { url,thread_Id });
				// moveToNext succeeds exactly when the cursor has a first row, so no count is
				// needed.
				exists = cursor.moveToNext();
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				db.endTransaction();
			} finally {
				if (db != null) {
					db.close();
				}
				if(cursor != null){
					cursor.close();
				}
				writeLock.writeLock().unlock();
			}
			return exists;
		}
	}



	/**
	 * Ensures CRM_VersionApk has a row for the warrant file id, inserting one when none exists
	 * with MobileType set to the company code followed by WarrantFile and NewVertionCode 1; an
	 * existing row is left unchanged. Example: company code AB gives MobileType ABWarrantFile.
	 */
	public void operateVersionApk(String companyCode,String warrantFileId){
		synchronized (this) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			String sql;
			try {
				writeLock.writeLock().lock();
				db = getWritableDatabase();
				db.beginTransaction();
				sql = "select * from CRM_VersionApk where WarrantFileID = ?";
				cursor = db.rawQuery(sql, new String[] { warrantFileId });
				// The select and the insert run in the same transaction under the lock, so no
				// other locking method can add the row in between.
				if(!cursor.moveToNext()){
					db.execSQL("insert into CRM_VersionApk(MobileType,NewVertionCode,WarrantFileID) values (?,?,?)",
							new Object[]{companyCode+"WarrantFile",1,warrantFileId});
				}

				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				db.endTransaction();
			} finally {
				if (db != null) {
					db.close();
				}
				if(cursor != null){
					cursor.close();
				}
				writeLock.writeLock().unlock();
			}

		}

	}
}
