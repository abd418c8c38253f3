/*
 * Runs the login screen: it restores saved credentials and checkbox states from preferences, then,
 * on a button press or an automatic login, starts a version check whose reply arrives at the
 * shared handler. Only a no-update reply leads to field checks and a login thread, and a
 * login-success reply unpacks the bundled page archive, saves credentials and authorization data,
 * and opens the progress screen. The fields loginname and pass carry the credentials from the
 * click or auto-login through to loginSuccess. A broadcast receiver, registered in initData and
 * unregistered in onDestroy, can close the screen or resume login after an update prompt.
 */
package com.pelnolor.songxia.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.pelnolor.songxia.R;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.activity.BaseActivity;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.gpslocation.StartService;
import com.pelnolor.ssdl.softupdate.UpdateApkActivity;
import com.pelnolor.ssdl.thread.LoginThread;
import com.pelnolor.ssdl.thread.UpdateApkThread;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyData;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;
import com.pelnolor.ssdl.view.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Dismissed and cleared on a back key press and dismissed again in onDestroy.
	 */
	public PopupWindow pop = null;
	
	private EditText accountEt = null, pwdEt = null;
	/**
	 * Filled from the edit fields just before updateApk runs, read again by the handler, and saved
	 * to preferences by loginSuccess.
	 */
	private String loginname = "", pass = "";//用户名密码
	private CustomProgressDialog mDialog;
	private Button login_button;
	private LinearLayout ll_remember_pass,ll_auto_login;
	private ImageView iv_login_password_check,iv_login_auto_check;
	boolean isSavePwd=false;
	boolean isAutoLogin=false;

	private String Url="http://app-host.example:802/SHost/";

	private String fileload="SSDLVersion_Test";
	public boolean flag = false;
	private PopupWindow popu=null;
	private MyLoginReceiver receiver;
	/**
	 * Filled by initData; updateApk reads versionCode from it, so initData has to have run before
	 * any login attempt.
	 */
	private PackageInfo packInfo=null;

	@Override
	protected void initUI() {
		MyData.add(LoginActivity.this);
		// A launch that only brings an existing task forward closes this instance at once, so the
		// UI below is built only on a normal launch.
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		}else{		
			setContentView(R.layout.activity_login);
			initLoginUI();
			mDialog = new CustomProgressDialog(this, R.style.CustomProgressDialog);
			AccessServer.sysContext = getApplicationContext();
			MyPreferencesHelper.getInstance(getApplicationContext()).init(AccessServer.sysContext);
			// The "updateApka44" flag is 0 only before this cleanup has run; both branches set it
			// to 1, so the cache folder is wiped and hasZip cleared at most once per install.
			if(MyPreferencesHelper.getInstance(getApplicationContext()).getIntValue("updateApka44")==0){
				MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("hasZip", false);
				MyPreferencesHelper.getInstance(getApplicationContext()).getBoolValue("hasZip");
				File file=new File(AccessServer.path);
				if (file.exists()) {
					deleteFiles(file.getAbsolutePath());
					MyPreferencesHelper.getInstance(getApplicationContext()).setUpInt("updateApka44", 1);
				}else{
					MyPreferencesHelper.getInstance(getApplicationContext()).setUpInt("updateApka44", 1);
				}
			}
		}
	}

	/**
	 * Binds the views, stores the server base address in preferences, and restores the two
	 * checkboxes from the saved "isSavePwd" and "isAutoLogin" flags.
	 */
	private void initLoginUI() {
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("Url",Url);
		accountEt = (EditText) findViewById(R.id.layout_login_account_name);
		pwdEt = (EditText) findViewById(R.id.layout_login_account_pwd);		
		login_button = (Button) findViewById(R.id.login_button);
		ll_remember_pass = (LinearLayout) findViewById(R.id.ll_remember_pass);
		ll_auto_login = (LinearLayout) findViewById(R.id.ll_auto_login);
		iv_login_password_check = (ImageView) findViewById(R.id.iv_login_password_check);
		iv_login_auto_check = (ImageView) findViewById(R.id.iv_login_auto_check);
		// The tag strings "true" and "false" hold each checkbox state; onClick reads them to
		// decide which way to toggle.
		iv_login_password_check.setTag("false");
		iv_login_auto_check.setTag("false");
		
		ll_remember_pass.setOnClickListener(this);
		ll_auto_login.setOnClickListener(this);
		login_button.setOnClickListener(this);
		
		boolean isSavePwd=MyPreferencesHelper.getInstance(getApplicationContext()).getBoolValue("isSavePwd");
		if(isSavePwd){
			accountEt.setText(MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("loginname"));
			pwdEt.setText(MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("pass"));
			iv_login_password_check.setTag("true");
			iv_login_password_check.setImageResource(R.drawable.login_check_on);
		}
		boolean isAutoLogin=MyPreferencesHelper.getInstance(getApplicationContext()).getBoolValue("isAutoLogin");
		if(isAutoLogin){
			iv_login_auto_check.setTag("true");
			iv_login_auto_check.setImageResource(R.drawable.login_check_on);
		}		
	}

	@Override
	protected void initData() {
		// Records the installed version name, wipes the cache folder when no version code has been
		// stored yet, then stores the current version code under "appSign" for the next
		// comparison.
		PackageManager packageManager = getPackageManager();  
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("oldVersionName", packInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("SSDL", e.getMessage());
		}  
		int oldVersion=MyPreferencesHelper.getInstance(getApplicationContext()).getIntValue("appSign");
		System.out.println("旧版本："+oldVersion);
		if(oldVersion==0){//第一次安装
			File file=new File(AccessServer.path);
			if(file.exists())
				deleteFiles(file.getPath());
		}else{//是否更新过版本
			int newVersion=packInfo.versionCode;
			System.out.println("新版本："+newVersion);
			if(oldVersion!=newVersion){//版本不相等
				if(AccessServer.isHasSDCard(LoginActivity.this)){
					System.out.println("版本不相等");
				}
			}
		} 
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpInt("appSign", packInfo.versionCode);
		int state=MyPreferencesHelper.getInstance(getApplicationContext()).getIntValue("state");
		loginname = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("loginname");
		pass = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("pass");
		boolean autoLogin =  MyPreferencesHelper.getInstance(getApplicationContext()).getBoolValue("isAutoLogin");

		// Auto-login needs all of: the activity not closing, state 1 (written by loginSuccess), a
		// saved name and password, and the auto-login flag; if any is missing, the screen just
		// waits for the user.
		if(!isFinishing()&&1==state&&loginname.length()>0&&pass.length()>0&&autoLogin){
			if(!AccessServer.isNetwork(getApplicationContext())){
				ToolsUtils.showToast(getApplicationContext(), "网络未连接，请检查网络！");
			}else{
				mDialog.show();
				mDialog.setMText("正在检测版本");
				// The values are taken again from the edit fields, which initLoginUI filled from
				// preferences when remember-password was on.
				loginname = accountEt.getText().toString().trim();
				pass = pwdEt.getText().toString().trim();
				updateApk();
			}
		}
		// The receiver is kept in a field so onDestroy can unregister it and clear it.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(AccessServer.MUSTUPDATESOFT_LOGIN);
		filter.addAction(AccessServer.CLOSEUPDATE_LOGIN);
		receiver = new MyLoginReceiver();
		registerReceiver(receiver, filter);
		Intent serviceIntent=new Intent(this.getApplicationContext(), StartService.class);
		startService(serviceIntent);
	}
	
	
	/**
	 * Passes the handler so the version check can report back; the current version code, device
	 * model, OS release and login name go with the request.
	 */
	private void updateApk(){
		UpdateApkThread updateApkThread = new UpdateApkThread(getApplicationContext(), handler,
				String.valueOf(packInfo.versionCode),"Panasonic", Build.MODEL ,  Build.VERSION.RELEASE, loginname);
		updateApkThread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// Every message first closes the progress dialog, which the login button, auto-login
			// and gotoLogin open.
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			switch (msg.what) {
			case AccessServer.Message_LoginSuccess:
				loginSuccess(msg);//登录成功
				break;

			case AccessServer.Message_LoginError:
				String fail = msg.getData().getString("1huo2");
				Toast.makeText(LoginActivity.this.getApplicationContext(), fail.toString(),
						Toast.LENGTH_SHORT).show();
				break;

			case AccessServer.Message_NetConnectError:
				Toast.makeText(LoginActivity.this.getApplicationContext(), "网络连接异常！请稍候重试！", Toast.LENGTH_SHORT).show();
				break;

			case AccessServer.Message_UpdateAPK:
				try {
					Intent intent = new Intent(LoginActivity.this, UpdateApkActivity.class);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;

			// No update is needed, so the login fields are checked in order and the first failure
			// shows a toast and stops; for example a 3-character or 11-character password stops at
			// the length check.
			case AccessServer.Message_NotUpdateAPK:
				loginname = accountEt.getText().toString().trim();
				pass = pwdEt.getText().toString().trim();				
				if("".equals(loginname)||"".equals(pass)){
					ToolsUtils.showToast(LoginActivity.this.getApplicationContext(), "用户名或密码不能为空！");
					break;
				}
				if(pass.length()>10||pass.length()<4){
					ToolsUtils.showToast(LoginActivity.this.getApplicationContext(), "密码只能4-10位");
					break;
				}
				// The mounted branch is empty on purpose: only a missing external storage shows a
				// toast and stops here.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
				} else {
					ToolsUtils.showToast(AccessServer.sysContext, "请检查设备是否插入SD卡");
					break;
				}
				if(!AccessServer.isNetwork(LoginActivity.this.getApplicationContext())){
					ToolsUtils.showToast(LoginActivity.this.getApplicationContext(), "网络未连接，请检查网络！");
					break;
				}
				gotoLogin();	
				break;
			}
		}
	};
	/**
	 * 登录处理 
	 */
	public void gotoLogin(){
		// The database copy runs before the login thread starts; its failures are only logged, so
		// login goes ahead either way.
		copyDB();
		mDialog.show();
		mDialog.setMText("正在登录");
		LogUtils.v("SSDL", "gotoLogin()--用户名："+loginname);
		// The last two arguments are fixed values sent with every login; the thread reports its
		// result through the same handler.
		LoginThread loginThread = new LoginThread(this, handler, loginname,
				pass, "CRM_Common", "1");
		loginThread.start();
	}

	/**
	 * Catches every exception from the copy and logs only its message.
	 */
	private void copyDB(){		
		try{
			DBService.getInstance().copyDB(this.getApplicationContext());
		}catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
		}
	}
	/**
	 * 登录成功
	 */
	private void loginSuccess(Message msg){
		// The archive is unpacked again when the hasZip flag is false or folder "8" is missing;
		// WHFilePath+8 builds the same path that UnZipAuthorFileFromNative("8") writes to.
		boolean hasZip=MyPreferencesHelper.getInstance(getApplicationContext()).getBoolValue("hasZip");
		// 授权包更新或清除缓存会删掉8的页面，缺了就重新解压
		if(!hasZip||!new File(AccessServer.WHFilePath+8).exists()){
			File file=new File(AccessServer.WHFilePath+8);
			if (file.exists()) {
				// The old folder is removed first because unZip skips files that already exist.
				deleteFiles(file.getAbsolutePath());
			}
			if(UnZipAuthorFileFromNative("8")){
				// hasZip becomes true only after a successful unpack, so a failed one is tried
				// again on the next login.
				MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("hasZip",true);
			}
		}
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("fileload",fileload);
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("Url",Url);
		String warrentInfo = msg.getData().getString("info");
		LogUtils.v("SSDL", "warrentInfo:"+warrentInfo);

		MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("ani", true);
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpInt("state", 1);
		// The previous name has to be read before it is overwritten just below, otherwise a change
		// of account could not be detected.
		String oldLoginName = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("loginname");
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("loginname", loginname);
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("pass", pass);
		List<String> pathList = null;
		try {
			pathList = new ArrayList<String>();
			JSONObject warrentJson = new JSONObject(warrentInfo);
			String loginName = MyPreferencesHelper.getInstance(getApplicationContext())
					.getStringValue("loginname");
			// On a change of account, every table named in the comma list "deltname" is emptied;
			// for example "a,b" runs delete from "a" and then delete from "b".
			if(!"".equals(oldLoginName) && !oldLoginName.equals(loginName)){
				if(warrentJson.has("deltname")){
					String deltname = warrentJson.getString("deltname");
					if(deltname != null && deltname.length() > 0){
						String[] tableNames = deltname.split(",");
						for(int ii=0;ii<tableNames.length;ii++){
							String tablename = tableNames[ii];
							String sql = "delete from "+quoteIdentifier(tablename);
							if(DBService.getInstance().sqlRequest(DBService.delete, sql, null).isMCState()){
								System.out.println("删除表"+tablename+"成功");
							}
						}
					}
				}
			}
			// "warrantInfo" holds a JSON document encoded as a string, so it is parsed a second
			// time.
			JSONObject jsonObj = new JSONObject(warrentJson.getString("warrantInfo"));
			JSONArray jsArray = jsonObj.getJSONArray("WarrantInfoList");
			String UserID = jsonObj.getString("UserID");
			MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("UserID", UserID);
			StringBuffer sb_aid = new StringBuffer();
			JSONObject js;
			String[] link;
			for (int i = 0; i < jsArray.length(); i++) {
				String warrantLinkPath = "";
				js = new JSONObject(jsArray.get(i).toString());
				if (js.has("PressionlistID") == true) {
					if (js.isNull("PressionlistID") == false) {
						sb_aid.append(js.get("PressionlistID").toString() + ",");
					}
				}
				if (js.has("WarrantLinkPath") == true) {
					if (js.isNull("WarrantLinkPath") == false) {
						warrantLinkPath = js.getString("WarrantLinkPath");
					}
				}
				// Only values that contain a comma are split and added; for example "p1,p2,p1"
				// adds p1 and p2, and a path already collected from an earlier entry is not added
				// again.
				if (warrantLinkPath.indexOf(",") != -1) {
					link = warrantLinkPath.split(",");
					for (int j = 0; j < link.length; j++) {
						if (!pathList.contains(link[j]))
							pathList.add(link[j]);
					}
				}
			}		
		} catch (JSONException e) {
			// pathList was created before any parsing, so the loop below still runs with whatever
			// paths were collected before the error.
			LogUtils.e("SSDL", e.getMessage());
		}
		for(int i=0;i<pathList.size();i++){
			MCApp.getInstance(getApplicationContext()).set.add(pathList.get(i));
		}
		LogUtils.v("SSDL", "set:"+MCApp.getInstance(getApplicationContext()).set);
		// The raw authorization text goes to the next screen under "fileinfo".
		Intent intent = new Intent(this.getApplicationContext(), ProgressActivity.class);
		intent.putExtra("fileinfo", warrentInfo);
		startActivity(intent);				
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialog!=null && mDialog.isShowing())
			mDialog.dismiss();
		// The receiver is set to null after unregistering so that a second pass cannot unregister
		// it again.
		if(receiver!=null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		try {
			if(pop!=null){
				pop.dismiss();
			}
			if(popu!=null){
				popu.dismiss();
			}			
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the "ani" preference on every key event, not only on back.
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("ani", true);
		// A back press only closes the popup; the event still goes to super, so the default back
		// handling runs too.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			if(pop!=null&&pop.isShowing()){
				pop.dismiss();
				pop = null;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// A login press always starts with the version check, and the fields are validated only
		// after the reply says no update is needed.
		if(v==login_button){
			mDialog.show();
			mDialog.setMText("正在检测版本");
			loginname = accountEt.getText().toString().trim();
			pass = pwdEt.getText().toString().trim();
			updateApk();
		}else if(v==ll_auto_login){
			if(iv_login_auto_check.getTag().toString().equals("true")){
				iv_login_auto_check.setTag("false");
				iv_login_auto_check.setImageResource(R.drawable.login_check_no);
				MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("isAutoLogin",false);
			}else{
				// Turning auto-login on also turns remember-password on, so auto-login never runs
				// without a saved password.
				iv_login_auto_check.setTag("true");
				iv_login_auto_check.setImageResource(R.drawable.login_check_on);
				MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("isAutoLogin",true);
				
				iv_login_password_check.setImageResource(R.drawable.login_check_on);
				iv_login_password_check.setTag("true");
				MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("isSavePwd", true);
			}
		}else if(v==ll_remember_pass){
			if(iv_login_password_check.getTag().toString().equals("true")){
				iv_login_password_check.setTag("false");
				iv_login_password_check.setImageResource(R.drawable.login_check_no);
				
				// Turning remember-password off also turns auto-login off, which keeps the same
				// rule from the other side.
				if(iv_login_auto_check.getTag().toString().equals("true")){
					iv_login_auto_check.setTag("false");
					iv_login_auto_check.setImageResource(R.drawable.login_check_no);
					MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("isAutoLogin",false);
				}
				
				MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("isSavePwd", false);
			}else{
				iv_login_password_check.setTag("true");
				iv_login_password_check.setImageResource(R.drawable.login_check_on);
				MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("isSavePwd", true);
			}	
		}
	}
	/**
	 * Trims the name, doubles any embedded double quote and wraps the result in double quotes, as
	 * SQL expects for identifiers; for example a name my"t becomes "my""t".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}
	/**
	 * 删除文件夹或文件
	 */
	public boolean deleteFiles(String path) {
		// Deletes depth-first, because File.delete fails on a directory that still has entries;
		// the result reports only whether the top path itself was deleted.
		File file = new File(path);
		if (file != null && file.isDirectory()) {
			File[] files = file.listFiles();
			// listFiles returns null when the folder cannot be read, and the loop then does
			// nothing.
			for (int i = 0; files != null && i < files.length; i++) {
				deleteFiles(files[i].getPath());
			}
		}
		return file.delete();
	}
	/**
	 * 解压zip包
	 * @param context
	 * @param assetName 包名
	 * @param outputDirectory 保存路径
	 * @param isReWrite 是否重写
	 * @throws IOException
	 */
	public static void unZip(Context context, String assetName, String outputDirectory, boolean isReWrite) throws IOException {
		// mkdir and createNewFile below create one level only, so the output folder is made first
		// and parent folder entries must come before their contents in the archive.
		File file = new File(outputDirectory);
		if(!file.exists()){
			file.mkdirs();
		}
		InputStream inputStream = context.getAssets().open(assetName);
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		try {
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			byte[] buffer = new byte[1024 * 1024];
			int count = 0;
			while (zipEntry != null) {
				if (zipEntry.isDirectory()) {  
	                file = new File(outputDirectory + File.separator + zipEntry.getName());  
                
	                // When isReWrite is false, entries that already exist on disk are left as they
	                // are.
	                if (isReWrite || !file.exists()) {  
	                    file.mkdir();  
	                } 
	            } else {  
	            	file = new File(outputDirectory + File.separator + zipEntry.getName());
                
	                if (isReWrite || !file.exists()) {  
	                    file.createNewFile();  
	                    FileOutputStream fos = new FileOutputStream(file);
	                    try {
	                        // read returns -1 at the end of the current entry, so this loop copies
	                        // one entry per file, using a 1 MiB buffer.
	                        while ((count = zipInputStream.read(buffer)) > 0) {  
	                            fos.write(buffer, 0, count);  
	                        }  
	                    } finally {
	                        fos.close();
	                    }
	                }  
	            }  
	            zipEntry = zipInputStream.getNextEntry(); 
			}
		} finally {
			zipInputStream.close();
		}
	}
	
	/**
	 * 解压授权文件包
	 * @param AuthorId
	 * @return 是否解压成功
	 */
	protected boolean UnZipAuthorFileFromNative(String AuthorId) {
		
		// Unpacks the bundled asset archive into WHFilePath followed by AuthorId; for example "8"
		// writes into WHFilePath+"8", keeping any files already there.
		String path=AccessServer.WHFilePath;
		
		File dir=new File(path);
		if(!dir.exists()){
			dir.mkdirs();
		}
				
		path+=AuthorId;
		
		try {
			unZip(this, "Panasonic.zip", path, false);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Inner class so it can call finish and gotoLogin on this activity directly.
	 */
	class MyLoginReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action!=null){
				if(action.equals(AccessServer.MUSTUPDATESOFT_LOGIN)){
					finish();
				}else if(action.equals(AccessServer.CLOSEUPDATE_LOGIN)){
					// Starts the login with the current loginname and pass and skips the field
					// checks that the no-update branch of the handler performs.
					gotoLogin();					
				}					
			}			
		}		
	}
}
