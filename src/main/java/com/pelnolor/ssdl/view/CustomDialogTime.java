/*
 * Dialog built from the dialog_time layout, exposing its title, a LinearLayout message container
 * for callers to fill, and positive and negative buttons as public fields. The title and positive
 * button take the colour from the three-argument constructor, otherwise 0 (transparent). The
 * fields are assigned only in onCreate, so they can be used once the dialog has been created or
 * shown.
 */
package com.pelnolor.ssdl.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolor.ssdl.R;

public class CustomDialogTime extends Dialog {
	Context context;
	public TextView title;
	public LinearLayout message;
	public TextView et_message;
	public Button ok;
	public Button cancel;
	int color;

	public CustomDialogTime(Context context) {
		super(context);
		this.context = context;
	}

	public CustomDialogTime(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public CustomDialogTime(Context context, int theme, int color) {
		super(context, theme);
		this.context = context;
		this.color = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_time);
		title = (TextView) findViewById(R.id.title);
		title.setTextColor(color);
		message = (LinearLayout) findViewById(R.id.message);
		ok = (Button) findViewById(R.id.positiveButton);
		ok.setTextColor(color);
		cancel = (Button) findViewById(R.id.negativeButton);
	}

}
