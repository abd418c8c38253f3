/*
 * Plays a local audio file named by the FileUrl extra. initView shows the file's name and size,
 * creates a MediaPlayer and sizes the seek bar to the track's duration in milliseconds. The play
 * button posts the start runnable, which starts playback and begins the updatesb loop; that loop
 * copies the playback position to the seek bar and time label every second. Pausing only pauses
 * the player. User drags on the seek bar seek the player, and onDestroy clears isLive and releases
 * the player.
 */
package com.pelnolor.ssdl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolor.ssdl.R;

import java.io.File;
import java.text.DecimalFormat;

public class PlayMusicActivity extends Activity {
	private MediaPlayer mp;
	private TextView tv_title = null;  //标题
	private TextView tv_back = null;  //返回
	private Button btn_startstop = null;  //开始
	private TextView tv_name = null;  //文件名称
	private TextView tv_size = null; //文件大小
	private TextView tv_starttime = null; //开始时间
	private TextView tv_alltime = null; //总时间
	private SeekBar seekBar = null; //播放进度条
	private boolean isStart = false; //播放状态
	
	private Handler handler = new Handler();
	/**
	 * Checked by updatesb on each run; once onDestroy clears it, a callback still queued returns
	 * without touching the released player.
	 */
	private boolean isLive = true;
	
	private String filePath = null;  //文件路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playmusic);
		
		filePath = getIntent().getStringExtra("FileUrl");
		initView();
	}

	//初始化控件
	private void initView() {
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_title = (TextView) findViewById(R.id.tv_music_name);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_size =(TextView) findViewById(R.id.tv_size);
		tv_starttime = (TextView) findViewById(R.id.tv_start_time);
		tv_alltime = (TextView) findViewById(R.id.tv_all_time);
		btn_startstop = (Button) findViewById(R.id.btn_playorstop);
		btn_startstop.setBackgroundResource(R.drawable.musicstart);  //默认状态为停止
		seekBar = (SeekBar) findViewById(R.id.sb_seek);
		tv_back.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_startstop.setOnClickListener(new View.OnClickListener() {  //监听播放和停止
			
			@Override
			public void onClick(View v) {
				if(isStart == false)
				{
					btn_startstop.setBackgroundResource(R.drawable.stopmusic);   //修改按钮状态
					isStart = true;  //修改播放状态
					handler.post(start);
				}
				else
				{
					btn_startstop.setBackgroundResource(R.drawable.musicstart);  //修改按钮状态
					isStart = false;   //修改播放状态
					mp.pause();
				}
			}
		});
		//设置SeekBar的监听器
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This runs for user drags and also for the setProgress calls in updatesb; only a
				// user's drag (fromUser) seeks the player.
				if(fromUser)
				{
					mp.seekTo(seekBar.getProgress());
				}
				tv_starttime.setText(ShowTime(progress));
			}
		});
		File file = new File(filePath);
		if(file.exists())  //文件存在
		{
			String size = GetFileSize(file);  //文件大小
			tv_size.setText(size);
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			tv_name.setText(fileName);
			tv_title.setText(fileName);
			mp = MediaPlayer.create(this, Uri.parse("file://"+ filePath));  //创建音乐播放器
			int allTime = mp.getDuration();
			tv_alltime.setText(ShowTime(allTime));
			// Max is the duration in milliseconds, so seek bar progress and MediaPlayer positions
			// share one unit and seekTo takes the progress unchanged.
			seekBar.setMax(allTime);
		}
		else
		{
			Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
			// No player: neither play nor the seek bar can be used.
			btn_startstop.setEnabled(false);
			seekBar.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		isLive = false;
		if(mp != null)
		{
			if(mp.isPlaying())
			{
				mp.stop();
			}
			mp.release();  //释放资源
		}
		super.onDestroy();
	}
	 Runnable updatesb = new Runnable(){
		    public void run(){
		    	if(isLive == true)
		    	{
					//获取歌曲播放的位置
					int position = mp.getCurrentPosition();
					seekBar.setProgress(position);
					tv_starttime.setText(ShowTime(mp.getCurrentPosition()));
					// Reposts itself, so the loop runs once a second until isLive is false.
					handler.postDelayed(updatesb, 1000);
					
		    	}
			}
	 };
	 Runnable start = new Runnable(){
		 public void run(){
			 mp.start();
			 handler.post(updatesb);
		 }
	 };
	   @SuppressLint("DefaultLocale")
	public String ShowTime(int time) {
	       time /= 1000;
	       int minute = time / 60;
	       int hour = minute / 60;
	       int second = time % 60;
	       minute %= 60;
	       if (hour > 0) {
	           return String.format("%02d:%02d:%02d", hour, minute, second);
	       }
	       return String.format("%02d:%02d", minute, second);
	   }
	   //获取文件大小
	   public static String GetFileSize (File file) {
	       if(file.exists() && file.isFile()){
	           long fileS = file.length();
	           DecimalFormat df = new DecimalFormat("#.00");
	           // Thresholds are powers of 1024; e.g. 1536 bytes falls in the KB branch, and 1536 /
	           // 1024 = 1.5 is formatted with two decimals as 1.50KB.
	           if (fileS < 1024) {
	              return  df.format((double)fileS) + "BT";
	           } else if (fileS < 1048576) {
	               return df.format((double)fileS/1024) + "KB";
	           } else if (fileS < 1073741824) {
	               return df.format((double)fileS/1048576) + "MB";
	           } else {
	               return df.format((double)fileS/1073741824) + "GB";
	           }
	       }else if(file.exists() && file.isDirectory()){
	           return "";
	       }else{
	           return "0BT";
	       }
	   }
}
