/*
 * A short-lived screen that performs one capture or pick, chosen by the requestIntent extra, and
 * returns the outcome to its caller. Scanning and photos both use the system camera writing to a
 * file in the photo directory. Scanning then reads a barcode from that file and deletes it.
 * Gallery and any-file picks turn the returned URI into a local path. Each path ends in finish,
 * with RESULT_OK only when a result string exists.
 */
package com.pelnolor.ssdl.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 扫码、拍照、图库、选任意文件：调用系统相机/图库/文件选择，
 * 把扫出的文字或文件路径以 "result"，连同 "requestSign"，setResult 返回。
 */
public class FunctionActivity extends Activity {
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PICK = 2;
	/**
	 * Expected values are 扫码, 拍照, 图库 or 选任意文件. Anything else, including null, finishes at once
	 * with no result set, which the caller receives as a cancel.
	 */
	private String requestIntent;
	private String requestSign;
	private String photoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestIntent = getIntent().getStringExtra("requestIntent");
		requestSign = getIntent().getStringExtra("requestSign");
		if (savedInstanceState != null) {// 相机返回前本界面被重建
			photoPath = savedInstanceState.getString("photoPath");
			// The camera is already running for the recreated screen, so returning here avoids
			// launching a second capture.
			return;
		}
		if ("扫码".equals(requestIntent) || "拍照".equals(requestIntent)) {
			// The timestamp is part of the file name; for example, requestSign s1 gives s1_
			// followed by 14 digits and .JPG.
			String picDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			photoPath = ToolsUtils.makePhotoDirs() + "/" + requestSign + "_" + picDate + ".JPG";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to this file, so the camera result never reads
			// data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if ("图库".equals(requestIntent)) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_PICK);
		} else if ("选任意文件".equals(requestIntent)) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, REQUEST_PICK);
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the output path across recreation while the camera is open.
		outState.putString("photoPath", photoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String result = null;
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				if ("扫码".equals(requestIntent)) {
					result = decodeQrCode(photoPath);
					// The scan photo is temporary and is deleted whether or not a code was found.
					new File(photoPath).delete();
				} else {
					result = photoPath;
				}
			} else if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
				result = getPath(data.getData());
			}
		}
		if (result != null) {
			Intent intent = new Intent();
			intent.putExtra("requestSign", requestSign);
			intent.putExtra("result", result);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * 从照片中识别二维码，识别不出返回 null
	 */
	private String decodeQrCode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the image size and allocates no pixels.
		BitmapFactory.decodeFile(path, options);
		// 缩到长边不超过 1024 像素
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The pixels are already copied out, so the bitmap is freed before decoding.
		bitmap.recycle();
		try {
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			// MultiFormatReader tries every format it supports, not only QR codes.
			return new MultiFormatReader().decode(binaryBitmap).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	/**
	 * 选中内容的本地文件路径
	 */
	private String getPath(Uri uri) {
		// A file URI already holds the path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Other URIs are looked up through the DATA column. The path stays null when there is no
		// cursor or no row.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
