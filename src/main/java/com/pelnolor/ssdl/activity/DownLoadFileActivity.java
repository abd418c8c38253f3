/*
 * Shows one file's download and lets the user start or stop it. The file name is the last path
 * segment of the fileUrl extra, and saved thread records for that URL set the starting progress.
 * The button sends ACTION_START or ACTION_STOP, with the file info and sign, to
 * DownLoadFileServices. Progress comes back as ACTION_UPDATE broadcasts whose finished value is
 * shown as a percentage, and the screen closes when it reaches 100. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.pelnolor.ssdl.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.bean.FileInfo;
import com.pelnolor.ssdl.bean.ThreadInfo;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.services.DownLoadFileServices;

import java.util.List;
import java.util.UUID;

public class DownLoadFileActivity extends Activity {
	private String fileUrl = null;  //文件下载地址
	/**
	 * Flipped only by the button handler and decides whether the next click sends start or stop;
	 * it stays false when a start is refused for lack of network.
	 */
	private boolean state = false;  //文件下载状态,true开始,false停止
	private FileInfo fileInfo = null;
	private String sign = null; //业务标识
	private String fileName = null;  //文件名称
	
	//控件
	private ProgressBar pb_progressBar = null; //进度条
	private TextView tv_progress = null;  //进度百分比
	private TextView tv_back = null;  //返回
	private TextView tv_name = null;  //文件名称
	private Button btn_download = null;  //下载按钮
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadfile);
		fileUrl = getIntent().getStringExtra("fileUrl"); 
		sign = getIntent().getStringExtra("sign");
		// Keeps everything after the last slash, e.g. a URL ending in /files/a.mp3 gives a.mp3;
		// with no slash lastIndexOf is -1 and the whole string is kept.
		fileName = fileUrl.substring(fileUrl.lastIndexOf("/") +1);
		//实例化文件信息类
		fileInfo = new FileInfo(UUID.randomUUID().toString(), fileUrl, fileName, 0, 0);
		initView();
		tv_name.setText(fileName);
		//设置进度条显示的百分比
		List<ThreadInfo> list = DBService.getInstance().getThreads(fileUrl);
		if(list != null && list.size() > 0)
		{
			int finished = list.get(0).getFinished();
			int length = list.get(0).getEnd();
			// Multiplying by 100L makes the product a long, so large byte counts do not overflow
			// int; e.g. finished 512 of end 1024 gives 51200 / 1024 = 50.
			int progress = (int) (finished * 100L / length);
			pb_progressBar.setProgress(progress);
			tv_progress.setText("下载进度" +progress + "%");
		}
		//注册一个广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_UPDATE");
		registerReceiver(receiver, filter);
	}
	//初始化控件
	private void initView() {
		pb_progressBar = (ProgressBar) findViewById(R.id.pb_progressBar);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_name = (TextView) findViewById(R.id.tv_name);
		btn_download = (Button) findViewById(R.id.btn_download);
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_download.setOnClickListener(new View.OnClickListener() {  //设置按钮点击事件
			
			@Override
			public void onClick(View v) {
				if(state == false)
				{
					if(AccessServer.isNetwork(getApplicationContext()) == false)
					{
						Toast.makeText(getApplicationContext(), "没有网络",Toast.LENGTH_SHORT).show();
					}
					else
					{
						Intent intent = new Intent(DownLoadFileActivity.this,DownLoadFileServices.class);
					    intent.setAction("ACTION_START"); //开始下载
					    intent.putExtra("fileInfo", fileInfo);
					    intent.putExtra("sign", sign);  //业务标识
					    startService(intent);  //启动下载的服务
					    state = true;
					    btn_download.setBackgroundResource(R.drawable.palystop);
					}
				}
				else
				{
					//停止下载
					Intent intent = new Intent(DownLoadFileActivity.this,DownLoadFileServices.class);
					intent.setAction("ACTION_STOP");  //停止下载
					intent.putExtra("fileInfo", fileInfo);
					intent.putExtra("sign", sign);
					startService(intent);  //通知服务停止下载
					 state = false;
					 btn_download.setBackgroundResource(R.drawable.playstart);
				}
			}
		});
	}
	//创建BroadcastReceiver对象

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx,Intent intent) {
			
			if("ACTION_UPDATE".equals(intent.getAction()))
			{
				// The service's finished extra is used directly as a percent and is 0 when absent;
				// a value of exactly 100 closes the activity.
				int finished = intent.getIntExtra("finished", 0);
				pb_progressBar.setProgress(finished);
				tv_progress.setText("下载进度" +finished + "%");
				if(finished == 100)
				{
					finish();
				}
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);  //撤销广播
	}
}
