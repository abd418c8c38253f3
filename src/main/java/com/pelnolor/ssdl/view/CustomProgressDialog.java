/*
 * A progress dialog that ignores touches outside it. Its message view is looked up once in the
 * constructor, so setMText can be called before show().
 */
package com.pelnolor.ssdl.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.pelnolor.ssdl.R;

/**
 * 转圈加载框（dialog_progress），setMText 设置提示文字；内容在构造时就已装好
 */
public class CustomProgressDialog extends Dialog {

	private TextView tv_msg;

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_progress);
		setCanceledOnTouchOutside(false);
		tv_msg = (TextView) findViewById(R.id.name);
	}

	public void setMText(String msg) {
		tv_msg.setText(msg);
	}
}
