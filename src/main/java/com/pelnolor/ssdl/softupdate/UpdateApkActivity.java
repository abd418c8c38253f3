/*
 * Shows an update screen that fills the old and new version names and the change notes from
 * preferences. It then downloads the APK from the stored URL into the external-storage root on a
 * worker thread using FileDownloader. Progress reaches the UI through handler messages, which
 * update the bar, the percentage and the kilobyte counts. When progress equals the maximum, the
 * runnable r opens the package installer after two seconds. If IfForceUpdate is "true", closing
 * sends MUSTUPDATESOFT_LOGIN instead of CLOSEUPDATE_LOGIN and the Back key is blocked.
 */
package com.pelnolor.ssdl.softupdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.io.File;

public class UpdateApkActivity extends Activity{
	private ProgressBar progressBar;
	private TextView baifenbiView;
	private ImageView update_close_button;
	private  Button buttonDown;
	private  Button buttonCancel;
	private  TextView oldversiontv;
	private  TextView newversiontv;
	private  TextView infocontent;
	private TextView change;
	public String appurl="";
	public String newversion="";
	public String oldversion = "";
	public String sdpathdir = "";
	/**
	 * Holds the IfForceUpdate preference. Only the exact text "true" counts as a forced update.
	 */
	public String isupdate = "";
	/**
	 * Used only to delay the installer launch.
	 */
	public Handler hand = new Handler();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.downloadapp); 
		infocontent = (TextView)findViewById(R.id.infocontent);
		change = (TextView)findViewById(R.id.change);
		oldversiontv = (TextView)findViewById(R.id.oldversiontv);
		newversiontv = (TextView)findViewById(R.id.newversiontv);
		progressBar=(ProgressBar)super.findViewById(R.id.ProgressBar01);
		baifenbiView=(TextView)super.findViewById(R.id.TextView01);
		update_close_button = (ImageView) super.findViewById(R.id.update_close_button);
		update_close_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(isupdate.equals("true")){
					Intent it = new Intent(AccessServer.MUSTUPDATESOFT_LOGIN);
					sendBroadcast(it);
				} else {
					Intent it = new Intent(AccessServer.CLOSEUPDATE_LOGIN);
					sendBroadcast(it);
				}
				finish();
			}
		});
		
		// Sets the shared context before the preference reads. HttpProvider also reads preferences
		// through this field.
		AccessServer.sysContext =  this.getApplicationContext();
		isupdate = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("IfForceUpdate");
		appurl = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("AppURL");
		sdpathdir = Environment.getExternalStorageDirectory().getAbsolutePath();
		newversion = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("newVersionName");
		oldversion = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("oldVersionName");
		oldversiontv.setText(oldversion.toString());
		newversiontv.setText(newversion.toString());
		infocontent.setText("  "+MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("UpdateContent"));
		buttonDown = (Button)super.findViewById(R.id.buttonDown);
		buttonCancel = (Button)super.findViewById(R.id.ButtonPause);
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(isupdate.equals("true")){
					Intent it = new Intent(AccessServer.MUSTUPDATESOFT_LOGIN);
					sendBroadcast(it);
				} else {
					Intent it = new Intent(AccessServer.CLOSEUPDATE_LOGIN);
					sendBroadcast(it);
				}
				finish();
			}
		});
		buttonDown.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Disabled so a second tap cannot start another download. It is enabled again when
				// no storage is mounted or the download fails.
				buttonDown.setClickable(false);
			  if (Environment.getExternalStorageState()  
				        .equals(Environment.MEDIA_MOUNTED)) {
				  LogUtils.v("SSDL", "appurl:"+appurl); 
				  // Saves into the storage root, which is the same directory r later reads through
				  // sdpathdir. The two must stay in step.
				  download(appurl,Environment.getExternalStorageDirectory()); 
				  
			  }
			  else{
				  Toast.makeText(UpdateApkActivity.this, "SD卡未链接，请检测您手机的SD安装！", 
						   Toast.LENGTH_LONG).show(); 
				  buttonDown.setClickable(true);
			  }
			  
			 }
		});
	
		
		
	}
	 //================================================下载方法
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {  
		
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {  
	        case 1:  
	            
	            // size is the total byte count reported by the listener. For example, 512000 of a
	            // 1024000 maximum gives 0.5, which shows as "50%" and "500k / 1000k".
	            progressBar.setProgress(msg.getData().getInt("size"));  
	             
	            float num = (float)progressBar.getProgress()/progressBar.getMax();  
	            int result = (int)(num*100);   
	            baifenbiView.setText(result + "%");
	            int sizechange = (progressBar.getProgress()/1024)  ;
	            int sizeMax = (progressBar.getMax()/1024);
	            change.setText(sizechange+"k / "+sizeMax+"k");
	            // Completion is detected only when progress equals the maximum exactly.
	            if(progressBar.getProgress()==progressBar.getMax())  
	            {  
	               Toast.makeText(UpdateApkActivity.this, "下载成功！", 
	            		   Toast.LENGTH_LONG).show();  
	             //==========================更新界面=========================================
	               progressBar.setVisibility(View.GONE);
	               baifenbiView.setVisibility(View.GONE);
	               hand.postDelayed(r, 2000);
	               
	            }  
	  
	            break;  
	        // Sent from the worker thread when the download throws.
	        case -1:  
	            Toast.makeText(UpdateApkActivity.this, "下载异常！", 
	         		   Toast.LENGTH_LONG).show(); 
	            buttonDown.setClickable(true);
	            break;  
	        }  
	    };  
	}; 
	 Runnable r = new Runnable(){
	    	public void run(){
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The file name is the URL's last path segment, so a path ending in /a/b.apk gives
				// b.apk inside sdpathdir.
				String filename = appurl.substring(appurl.lastIndexOf('/') + 1); 
				File apkFile=new File(sdpathdir+"/"+filename);
				intent.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath()),
						"application/vnd.android.package-archive");
				// finish closes the update screen once the installer has been launched.
				startActivity(intent);
				finish();
	    	}
	    };
	    
	private void download(final String path,final File savedir){  
	    new Thread(new Runnable() {   
	        
	        public void run() {  
	            // The file size is read before downloading so the bar has its maximum before the
	            // first progress message arrives.
	            FileDownloader loader = new FileDownloader(UpdateApkActivity.this, path, savedir,3);  
	            progressBar.setMax(loader.getFileSize());//设置进度条的最大刻度为文件的长度  
	            try {  
	                loader.download(new DownloadProgressListener(){  
	                   
	                    public void onDownloadSize(int size) {
	                        // Progress is handed to the main thread as message 1 with the byte
	                        // count under "size".
	                        Message msg = new Message();  
	                        msg.what = 1;  
	                        msg.getData().putInt("size", size);  
	                        handler.sendMessage(msg);  
	                    }  
	                });  
	            } catch (Exception e) {
	            	LogUtils.e("SSDL", e.getMessage());  
	                handler.obtainMessage(-1).sendToTarget();  
	            }  
	        }  
	    }).start();  
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// When the update is forced, Back is consumed and a toast is shown, so the user can leave
		// only through the close controls, which still send the forced-update broadcast.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if("true".equals(isupdate)){
				Toast t = Toast.makeText(getApplicationContext(), "您当前使用的版本过低,请及时升级!",
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return true;
			} else
				return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
}
