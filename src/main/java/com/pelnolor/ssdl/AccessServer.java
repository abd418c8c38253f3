/*
 * Holds app-wide constants and static helpers: server base URLs and method names, integer codes
 * for handler messages and activity requests, broadcast action strings and storage folder paths,
 * plus checks for network, Wi-Fi and external storage. The folder paths are built once when the
 * class initializes, from getSDCardPath, which runs cat /proc/mounts, so initializing the class
 * starts a process. sysContext and mWebView are static slots that stay null until assigned, and
 * getPackageName returns an empty string until sysContext is set.
 */
package com.pelnolor.ssdl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelnolor.ssdl.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AccessServer {
	
	public static final String GetCheckCode = "GetCheckCode";
	
	public static final String MSGSEGCMDP = "MsgSegCmdP";
	
	public static final String SERVERIP = "http://server.example:802/SHost/";
	
	public static final String SERVERIP_SLICES = "http://server.example:806/SHost/";
	
	public static final String UpdateSoftware = "UpdateSoftware";
	
	public static final String SendDevGPS = "SendDevGPS";
	
	public static final String UpLoadSomeServiceInfo = "UpLoadSomeServiceInfo";
	
	public static final String DownloadWarrentFile = "SSDLVersion_Test";
	
	public static final String DOWNLOADDIC = "DownloadDic";
	
	public static final String CLogin = "CLogin";
	
	public static final String EXECMDP = "ExeCmdP";

	public static final String EXEMSGP = "ExeMsgP";
	
	public static final String USERCHECKMETHOD= "UserCheckInOutBase";
	
	
	/**
	 * The codes below are offsets from 0x1000 (4096). For example, Action_Scanner is 4096 + 8 =
	 * 4104 and Message_LoginSuccess is 4096 + 10 = 4106.
	 */
	public static final int UI_EVENT_BASE = 0X1000;
	public static final int UI_EVENT_DIC_TABLE_SUCCESS = UI_EVENT_BASE +1;
	public static final int UI_EVENT_INSERT_DIC_TABLE_SUCCESS = UI_EVENT_BASE +2;
	public static final int UI_EVENT_INSERT_DIC_TABLE_FAIL = UI_EVENT_BASE +3;
	public static final int UI_EVENT_SHOUQUAN_SUCCESS = UI_EVENT_BASE +4;
	public static final int UI_EVENT_SHOUQUAN_FAIL = UI_EVENT_BASE +5;
	public static final int UI_EVENT_ANNOUNCEMENT_SUCCESS = UI_EVENT_BASE +6;
	public static final int UI_EVENT_ANNOUNCEMENT_FALSE = UI_EVENT_BASE +7;
	
	public static final int Action_Scanner = UI_EVENT_BASE +8;
	public static final int Action_Camera = UI_EVENT_BASE +9;
	
	public static final int Message_LoginSuccess = UI_EVENT_BASE +10;
	public static final int Message_LoginError = UI_EVENT_BASE +11;
	public static final int Message_UpdateAPK = UI_EVENT_BASE +12;
	public static final int Message_NotUpdateAPK = UI_EVENT_BASE +13;
	public static final int Message_NetConnectError = UI_EVENT_BASE +14;
	public static final int Progress_Circle = UI_EVENT_BASE +15;
	public static final int ModifyPassword_Success = UI_EVENT_BASE +16;
	public static final int ModifyPassword_Fail = UI_EVENT_BASE +17;
	public static final int REFRESHWARRANT_SUCCESS = UI_EVENT_BASE +18;
	public static final int REFRESHWARRANT_FAILED = UI_EVENT_BASE +19;
	public static final int JSONPARSEEXCEPTION = UI_EVENT_BASE +20;
	public static final int Download_NoInsertDB_Success = UI_EVENT_BASE +21;
	public static final int Download_NoInsertDB_Fail = UI_EVENT_BASE +22;
	public static final int Download_Chart_Success = UI_EVENT_BASE +23;
	public static final int Download_Chart_Fail = UI_EVENT_BASE +24;
	public static final int UpdateData_Success = UI_EVENT_BASE +25;
	public static final int UpdateData_Fail = UI_EVENT_BASE +26;
	
	public static final int DownPic_Finish = UI_EVENT_BASE +27;
	public static final int getAttach_Finish = UI_EVENT_BASE +28;
	public static final int getUserInfo_Finish = UI_EVENT_BASE +29;
	public static final int COMPLETEFALSE = UI_EVENT_BASE +30; //没有完成归档
	public static final int COMPLETESUCCESS = UI_EVENT_BASE +31; //以完成归档
	public static final int nothavetongbu = UI_EVENT_BASE +32; //非同步状态
	public static final int havetongbu = UI_EVENT_BASE +33; //同步状态
	public static final int URLSTACK_BACK = UI_EVENT_BASE +33; //URLStack回退事件
	public static final int DOWNLOAD_DATA_SUCCESS = UI_EVENT_BASE +34;//下载数据成功
	public static final int DOWNLOAD_DATA_FAIL = UI_EVENT_BASE +35;//下载数据失败
	public static final int DOWNLOAD_DATA_SUCCESS_INVOKE = UI_EVENT_BASE +36;//下载数据成功
	public static final int DOWNLOAD_DATA_FAIL_INVOKE = UI_EVENT_BASE +37;//下载数据失败
	public static final int UI_EVENT_INSTALL_ERROR = UI_EVENT_BASE +38;//安装失败
	public static final int QUERYSQL = UI_EVENT_BASE +39;
	public static final int ShareSuccess = UI_EVENT_BASE +40;//分享成果
	public static final int CheckAuthorFileSuccess = UI_EVENT_BASE +41;//检测授权文件
	public static final int CheckAuthorFileFailed = UI_EVENT_BASE +42;//检测授权文件
	public static final int Message_NetConnectError2 = UI_EVENT_BASE +44;//网络不给力
	

	/**
	 * Activity request codes use offsets 90 to 92, so Action_PhotoSelect is 4096 + 90 = 4186.
	 */
	public static final int Action_PhotoSelect = UI_EVENT_BASE +90;//拍照，相册
	
	public static final int Action_DDXCDownLoad = UI_EVENT_BASE +91; //ddxc升级
	
	public static final int Action_FileSelect = UI_EVENT_BASE +92; //上传文件
	
	public static final String version = "1";

	/**
	 * Read by getPackageName. It is null until some caller assigns an application or activity
	 * context.
	 */
	public static Context sysContext = null;	
	/**
	 * Evaluated during class initialization, so the cat process in getSDCardPath runs then. If
	 * path is assigned later, the folder paths below do not follow it.
	 */
	public static String path = AccessServer.getSDCardPath()+"/MC_SSDL";
	
	/**
	 * Each folder path is joined once from path at class initialization and ends with a slash, so
	 * a file name can be appended directly.
	 */
	public static String WHdbPath = path+"/MCCDB/";
	public static String WHFilePath = path+"/MCCFile/";
	public static String WHImagePath= path+"/MCCImage/";
	public static String WHOrderPath= path+"/MCCOrder/";
	public static String WHAPKPath=path+"/MCCApk/";
	public static String WHDEBUGPath=path+"/MCCDebug/";
	public static final String TAG = "SSDL";
	public static WebView mWebView = null;
	
	/**
	 * 扫描 /proc/mounts，取同时含 sdcard 与 .android_secure 的挂载行，
	 * 以其上级目录作为存储卡根目录；找不到或出错时返回外部存储目录。
	 */
	public static final String getSDCardPath() {
		String cmd = "cat /proc/mounts";
		Runtime run = Runtime.getRuntime();
		Process p = null;
		try{
			p = run.exec(cmd);
			BufferedInputStream in = new BufferedInputStream(p.getInputStream());
			BufferedReader inBr = new BufferedReader(new InputStreamReader(in));
			
			String lineStr;
			// Each mounts line holds the device, mount point, file system type, options and two
			// numbers, separated by single spaces.
			while ((lineStr = inBr.readLine()) != null){
				LogUtils.v(TAG, lineStr);
				
				if (lineStr.contains("sdcard") && lineStr.contains(".android_secure")) {
					String[] strArray = lineStr.split(" ");
					// For a line such as "/dev/block/vold/179:1 /mnt/sdcard/.android_secure tmpfs
					// ro 0 0", field 1 is "/mnt/sdcard/.android_secure", which becomes
					// "/mnt/sdcard".
					if (5 <= strArray.length) {
						return strArray[1].replace("/.android_secure", "");
					}
				}

				// waitFor blocks until cat exits. The branch is empty, so whatever the exit code,
				// the loop goes on reading the next line.
				if (p.waitFor() != 0 && p.exitValue() == 1) {
					// 结果得非0值和错误代码1
				}
			}
			
			inBr.close();
			in.close();
		} catch (Exception e) {
			// Any failure, including exec itself failing, falls back to the platform's external
			// storage directory.
			LogUtils.e(TAG, e.getMessage());
			return Environment.getExternalStorageDirectory().getPath();
		} finally {
			// On every way out, also the early return: ends cat and closes its output stream.
			if (p != null) {
				p.destroy();
			}
		}
		
		// Reached when no line held both sdcard and .android_secure, for example on a device
		// without such a mount.
		return Environment.getExternalStorageDirectory().getPath();
	}
	

	/**
	 * Public and not final, so other code can reassign these action strings at run time.
	 */
	public static String PUSH_SHOWDIALOG = "com.pelnolor.tt.push.dialog";
	public static String MUSTUPDATESOFT_LOGIN = "com.pelnolor.tt.login.mustUpdate";
	public static String CLOSEUPDATE_LOGIN = "com.pelnolor.tt.login.closeUpdate";
	
	/**
	 * Returns true as soon as any known network reports CONNECTED, whether or not it is the active
	 * one. A null manager or a null list gives false.
	 */
	public static boolean isNetwork(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos;
		if (cm != null ) {
			networkInfos = cm.getAllNetworkInfo();
			if (networkInfos != null) {
				for(int i=0;i<networkInfos.length;i++){
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;

					}
				}
			}
			
		} 
		return false;
	}
	
	public static boolean isHasSDCard(Context c){
		boolean state = false;
		String status=Environment.getExternalStorageState();      
		if(status.equals(Environment.MEDIA_MOUNTED)){ 
			state = true;
		}else{
			// Toast.makeText needs a thread with a Looper, so calls that can reach this branch
			// belong on the UI thread.
			Toast.makeText(c, "存储卡识别错误，请假查！", Toast.LENGTH_SHORT).show();
		}
		return state;
	}
	
	public static String getPackageName(){
		if(null != sysContext)
			return sysContext.getPackageName();
		else
			return "";
	}
	
	


	/**
	 * Checks only the active network, unlike isNetwork, and gives false when there is no active
	 * network or it is not Wi-Fi.
	 */
	public static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
            .getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) { 
            return true; 
        } 
        return false; 
    }

}
