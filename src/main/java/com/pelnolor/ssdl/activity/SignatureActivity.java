/*
 * Shows a signature screen with a gesture overlay and a DrawBoard. The clear button empties the
 * DrawBoard, and saveSignature builds a Bitmap from the overlay's drawing cache. The activity
 * implements the gesture-performed and gesturing listeners, whose callbacks only log, and removes
 * itself as both listeners in onDestroy.
 */
package com.pelnolor.ssdl.activity;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.view.DrawBoard;

public class SignatureActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener, GestureOverlayView.OnGesturingListener{
	private GestureOverlayView mDrawGestureView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.signatureview);
		mDrawGestureView = (GestureOverlayView) findViewById(R.id.gov);
		
		// Declared final so the clear button's anonymous listener can use it.
		final DrawBoard drawBoard = (DrawBoard) findViewById(R.id.gov1);
		Button btn_clear = (Button)findViewById(R.id.btn_clear);
		Button btn_save = (Button)findViewById(R.id.btn_save);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawBoard.clear(); //清空签字板
				
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
	public Bitmap saveSignature(){
		// The overlay's drawing cache must be enabled before getDrawingCache is read for the
		// bitmap.
		mDrawGestureView.setDrawingCacheEnabled(true);
		return Bitmap.createBitmap(mDrawGestureView.getDrawingCache());
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		LogUtils.v("SSDL", "onGesturePerformed");
	}

	@Override
	public void onGesturingStarted(GestureOverlayView overlay) {
		LogUtils.v("SSDL", "onGesturingStarted");
	}

	@Override
	public void onGesturingEnded(GestureOverlayView overlay) {
		LogUtils.v("SSDL", "onGesturingEnded");
	}
	
	private void showMessage(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDrawGestureView.removeOnGesturePerformedListener(this);
		mDrawGestureView.removeOnGesturingListener(this);
	}
}
