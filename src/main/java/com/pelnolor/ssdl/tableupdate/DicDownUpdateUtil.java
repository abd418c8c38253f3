/*
 * Downloads dictionary table data from the server in base64 segments and appends them into one zip
 * file. It then unzips that file to a text file, parses the text into per-table JSON arrays and
 * passes them to DBService for import. A single shared instance keeps the download state (segment
 * number, segment count, message sign and file paths) across the recursive segment calls, so
 * getIntance must be called before each run to reset it. dicControlUpdate runs one download per
 * table list and reports the whole batch to the handler as one success or failure message.
 */
package com.pelnolor.ssdl.tableupdate;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.DicControlBean;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DicDownUpdateUtil {
	private static DicDownUpdateUtil instance = null;
	/**
	 * Sent as the Block argument of every request: 100*1024 = 102400.
	 */
	private long block = 100*1024l;
	/**
	 * Used by unZipFile as the directory name for extracted entries.
	 */
	private static String warrantId = "";
	/**
	 * Total number of segments from the latest reply; -1 until a reply sets it.
	 */
	private int segCount = -1;
	/**
	 * 1-based index of the segment requested next.
	 */
	private int segNo = 1;
	private File dicFile;
	/**
	 * Generated at segment 1 and sent with each request. A reply must echo it back, and it also
	 * names the zip and text files.
	 */
	private String msgSign = "";
	private String path;
	/**
	 * Cleared by stopDicDown and checked before each table and before each further segment, so a
	 * request already in flight still completes.
	 */
	private boolean dicDownBoln = true;
	/**
	 * Static and replaced on every getIntance call, so messages go to the most recently supplied
	 * handler.
	 */
	private static Handler mHandler = null;
	private static final String TAG = DicDownUpdateUtil.class.getSimpleName();
	private String warrname = "";
	/**
	 * Lazily creates the shared instance. Every call resets segNo, segCount and dicDownBoln, so a
	 * stop from an earlier run does not carry over.
	 */
	public static DicDownUpdateUtil getIntance(Handler handler) {
		if (instance == null) {
			instance = new DicDownUpdateUtil();
		}
		mHandler = handler;
		instance.segNo = 1;
		instance.segCount = -1;
		instance.dicDownBoln = true;
		return instance;
	}
	
	public void stopDicDown()
	{
		dicDownBoln = false;
	}
	/**
	 * 更新字典表数据
	 */
	public void dicControlUpdate(List<List<String>> sqFileList,List<String> dbFileList){
		// Pre-scan of the table lists: if every inner list is empty, or there are none, no
		// database is opened and success is sent at once.
		boolean flag = false;
		for (int i = 0; i < sqFileList.size(); i++) {
			List<String> sqFile = sqFileList.get(i);
			if (sqFile.size() > 0) {
				flag = true;
				break;
			} 
		}
		if (flag) {
			try {
				SQLiteDatabase db = DBService.getInstance().getWritableDatabase();
				boolean b = true;
				// sqFileList and dbFileList are read by the same index, so dbFileList must be at
				// least as long; otherwise get throws, and the catch sends failure. getTableJson
				// still runs for tables that are skipped after a failure.
				for (int i = 0; i < sqFileList.size(); i++) {
					List<String> sqFile = sqFileList.get(i);
					warrname = dbFileList.get(i).toString();
					// downMethod uses element 0 of this list as the Table JSON and passes element
					// 1, cast to HashMap, to dicDataInDB.
					List<Object> list = DBService.getInstance().getTableJson(sqFile,db);
					if (dicDownBoln) {
						// After the first failed table, the remaining tables are not downloaded,
						// and the failure message is sent.
						if(b){
							if (downMethod(warrname,list,0,db)) {
								b = true;
							}else{
								b = false;
							}
						}else{
							b = false;
						}
					} else {
						b = false;
					}
				}
				
				// One message covers the whole batch. For three tables where the second fails, b
				// goes true, false, false, so a failure is sent.
				sendMessages(b);
				if(db!=null){
					db.close();
				}
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				sendMessages(false);
			}
		}else{
			sendMessages(true);
		}
	}
	
	/**
	 * When mHandler is null, nothing is sent for either outcome.
	 */
	private void sendMessages(boolean b){
		if (b) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = AccessServer.UI_EVENT_DIC_TABLE_SUCCESS;
				mHandler.sendMessage(msg);
			} 
		} else {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = AccessServer.UI_EVENT_INSERT_DIC_TABLE_FAIL;
				mHandler.sendMessage(msg);
			} 
		}
	}
	
	/**
	 * 下载字典表
	 * @param first 判断是第几次下载0为首次下载
	 */
	private boolean downMethod(String id ,List<Object> list,final int first,SQLiteDatabase db){
		// This starts true and is set false on an empty list, a caught exception, a stop between
		// segments or a failed unzip or import. Being offline, a "no update" reply or a mismatched
		// sign still return true.
		boolean success = true;
		Log.i(TAG, "下载字典表");
		if (AccessServer.isNetwork(AccessServer.sysContext)) {	
			// first == 0 marks a new table, so segNo is reset. Recursive calls pass 1 so that the
			// segment count advances.
			if (first == 0) {
				segNo = 1;
			}
			
			// The sign is renewed only at segment 1, so all segments of one download share a sign
			// and therefore a zip path.
			if (segNo == 1) {
				msgSign = ToolsUtils.getUUID();
				Log.e("hhstagDic", msgSign);
			}
			
			if (list != null && !list.isEmpty()) {
				
				JSONObject tableJson = (JSONObject) list.get(0);
				String warid  = DBService.getInstance().getwid(id);
				try {
					JSONObject args = new JSONObject();
					args.put("SegNo", segNo);
					args.put("Block", block);
					args.put("MsgSign", msgSign);
					args.put("Table", tableJson+"");
					
					Log.i(TAG, segNo+"---segNo-----");
					Log.i(TAG, msgSign+"---msgSign-----");
					Log.i(TAG, tableJson+"---Table-----");
					Log.i(TAG, warid+"---aid-----");
					
					String companySign = "";
					String version = "";
					// The value is split at "-". For "A-B", companySign is A and version is B; for
					// "A-B-C" only A and B are used. Without a "-", both stay empty.
					String res = ToolsUtils.getNWPData(warid);
					if (!"".equals(res)) {
						String[] s = res.split("-");
						if (s.length > 1) {
							companySign = s[0];
							version = s[1];
						}
					}
					String packageName = AccessServer.sysContext.getPackageName();
					// For this package name, companySign is overridden whatever the split
					// produced.
					if("com.pelnolor.crmmobile".equals(packageName)){
						companySign = "CRMStandard";
					}
					MCResult result = HttpProvider.requestExeCmdP(companySign,version,"DownloadDic",args.toString(),warid);
					// A null result or a false state leaves success unchanged, so the method
					// returns true.
					if (result != null && result.isMCState()) {
						// The reply value is compared exactly against this fixed text.
						if ("无需要更新的字典表".equals(result.getMCValue())) {
							success = true;
							LogUtils.v("SSDL", "不需要更新字典表");
						}else {
							String resultmsg = result.getMCMsg().toString();
							if (resultmsg != null && !"".equals(resultmsg)) {
								try {
									JSONObject json = new JSONObject(resultmsg);
									String mSign = json.getString("msgSign");
									if (msgSign.equals(mSign)) {
										String data = json.getString("data");
										// A non-numeric segCount throws NumberFormatException,
										// which is not a JSONException, so the outer catch sets
										// false.
										segCount = Integer.parseInt(json.getString("segCount"));
										Log.i(TAG, "总片数：" + segCount + " \n当前片数：" + segNo);
										// An empty data field writes nothing and leaves success
										// unchanged.
										if (!"".equals(data)) {
											byte[] temp = Base64.decode(data, Base64.NO_WRAP); 
											path = AccessServer.WHOrderPath + msgSign + ".zip";
											byteToFile(temp, path);
											// Segments are fetched by recursion: each call appends
											// its chunk to the same zip, and only the call that
											// passes the last segment unzips and imports. A
											// single-segment reply is imported directly below. A stop
											// between segments imports nothing and fails.
											if (segCount > 1) {
												// Trace for segCount 3: call 1 appends its chunk,
												// sets segNo to 2 and recurses; call 2 appends and
												// recurses with segNo 3; call 3 appends, segNo
												// becomes 4 > 3, and it unzips and imports. Its
												// result flows back through each success.
												segNo += 1;
												if (segNo <= segCount) {
													success = dicDownBoln && downMethod(id,list,1,db);
												} else {
													Log.i(TAG, "下载完成！");
													dicFile = unZipFile(path);
													if (dicFile != null && dicFile.exists()) {
														Log.i(TAG, "解压成功！");
														HashMap<DicControlBean, JSONArray> map = getTextDatas(dicFile);
														boolean b = DBService.getInstance().dicDataInDB(map,(HashMap) list.get(1),db);
														if (b) {
															success = true;
														}else {
															success = false;
														}
													}else {
														success = false;
													}
												}
											}else if (segCount == 1) {
												dicFile = unZipFile(path);
												if (dicFile != null && dicFile.exists()) {
													Log.i(TAG, "解压成功！");
													HashMap<DicControlBean, JSONArray> map = getTextDatas(dicFile);
													boolean b = DBService.getInstance().dicDataInDB(map,(HashMap) list.get(1),db);
													if (b) {
														success = true;
													}else {
														success = false;
													}
												}else {
													success = false;
												}
											}
										}
									}
								} catch (JSONException e) {
									LogUtils.e("SSDL", e.getMessage());
									success = false;
								}
							}
						}
					}
				} catch (Exception e) {
					LogUtils.e("SSDL", e.getMessage());
					success = false;
				}
			} else {
				LogUtils.v("SSDL", "downMethod时list是空");
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * 字节流转文件
	 * @param temp
	 * @param path
	 * @throws IOException 写入失败时抛出
	 */
	private synchronized void byteToFile(byte[] temp, String path) throws IOException {
		// Synchronized on the instance. Any exception is logged and rethrown, so the outer catch
		// in downMethod sets false.
		RandomAccessFile f = null;
		try {
			File file = new File(path);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			f = new RandomAccessFile(file, "rw");
			// Seeking to the end makes each segment append rather than overwrite, so a file left
			// at the same path would be appended to as well.
			f.seek(f.length());
			f.write(temp);
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			throw e;
		} finally {
			if (f != null) {
				f.close();
			}
		}
	}
	/**
	 * 解压文件
	 * @param filePath 要解压的zip文件的地址
	 * @return 解压出的文件所在地址
	 */
	@SuppressWarnings({ "rawtypes" })
	private File unZipFile(String filePath) {
		// Returns null for an empty path, a missing zip or any exception. Otherwise it returns the
		// file written for the last non-directory entry.
		File tempFile = null;
		if (!"".equals(filePath)) {
			File file = new File(filePath);
			if (!file.exists()) {
				Log.i(TAG, "压缩文件不存在");
				return null;
			} 
			
			FileInputStream fis = null;
			ZipInputStream inZip = null;
			FileOutputStream out = null;
			try {
				fis = new FileInputStream(file);
				inZip = new ZipInputStream(fis);
				ZipEntry zipEntry = null;
				while (true) {
					if ((zipEntry = inZip.getNextEntry()) != null) {
						String szName = "";
						szName = zipEntry.getName();
						if (zipEntry.isDirectory()) {
							szName = warrantId;
							// Directory entries create a folder under WHFilePath, while file
							// entries are written under WHOrderPath.
							File folder = new File(AccessServer.WHFilePath + File.separator + szName);
							folder.mkdirs();
						} else {
							// Entry names are ignored: every file entry is written to msgSign.txt,
							// so a later entry overwrites an earlier one.
							szName = msgSign + ".txt";
							File f = new File(AccessServer.WHOrderPath + warrantId);
							if (!f.exists()) {
								f.mkdirs();
							} 
							tempFile = new File(AccessServer.WHOrderPath + warrantId +"/"
									+ File.separator + szName);
							// createNewFile does nothing if the file exists, and the
							// FileOutputStream below truncates it in either case.
							tempFile.createNewFile();
							out = new FileOutputStream(tempFile);
							byte[] buffer = new byte[1024];
							int len;
							while ((len = inZip.read(buffer)) != -1) {
								out.write(buffer, 0, len);
								out.flush();
							}
							out.close();
						}
					} else {
						break;
					}
				}
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
				tempFile = null;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
					if (inZip != null) {
						inZip.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					LogUtils.e("SSDL", e.getMessage());
				}
			}
		}
		return tempFile;
	}
	
	/**
	 * 将解压得到的文本文件写入内存中
	 * @param file 解压得到的文件
	 */
	private HashMap<DicControlBean, JSONArray> getTextDatas(File file){
		Log.i(TAG, "开始将解压数据读入内存...");
		// Line format: a line containing both "#" and "$" is a header. From "#T1$X" it takes the
		// table name T1 (after the first character, up to the first "$") and the time X. Each
		// non-empty line after a header is one JSON object for that table.
		HashMap<DicControlBean, JSONArray> buffMap = new HashMap<DicControlBean, JSONArray>();
		if (file.exists()) {
			BufferedReader bfRead = null;
			String tableName = "";
			DicControlBean dicBean = null;
			String time = "";
			try {
				// Reads the dicFile field, which downMethod sets to the same file it passes in.
				InputStream in = new BufferedInputStream(new FileInputStream(dicFile));
				bfRead = new BufferedReader(new InputStreamReader(in));
				String temp = "";
				Log.i(TAG, "read start---");
				while ((temp = bfRead.readLine()) != null) {
					if (!"".equals(temp) && temp.contains("#") && temp.contains("$")) {
						tableName = temp.substring(1,temp.indexOf("$"));
						time = temp.substring(temp.indexOf("$")+1,temp.length());
						
						dicBean = new DicControlBean();
						dicBean.setTableName(tableName);
						dicBean.setUpdateTime(time);
						
						// If an equal key is already present, its array is kept and the following
						// rows are appended to it.
						if (!buffMap.containsKey(dicBean)) {
							buffMap.put(dicBean, new JSONArray());
						}
					} else if (!"".equals(temp) && !"".equals(tableName)) {
						// A line that is not valid JSON throws. Reading then stops, and the rows
						// parsed so far are still returned.
						JSONObject tempJson = new JSONObject(temp);
						if (tempJson != null) {
							buffMap.get(dicBean).put(tempJson);
						}
					}
				}
				Log.i(TAG, "read end---");
			} catch (Exception e) {
				LogUtils.e("SSDL", e.getMessage());
			} finally {
				try {
					if (bfRead != null) {
						bfRead.close();
					}
				} catch (IOException e) {
					LogUtils.e("SSDL", e.getMessage());
				}
			}
		}
		// An empty map is returned when the file does not exist.
		return buffMap;
	}
}
