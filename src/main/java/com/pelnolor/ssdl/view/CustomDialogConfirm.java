/*
 * Dialog built from the dialog_confirm layout that exposes its title, message text, editable
 * message field and two buttons as public fields. The title and positive button take the colour
 * passed to the three-argument constructor. The fields stay null until onCreate runs on create()
 * or show(), so callers set text and listeners after that.
 */
package com.pelnolor.ssdl.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnolor.ssdl.R;

public class CustomDialogConfirm extends Dialog {
	Context context;
	public int color;
	public TextView title;
	public TextView message;
	public EditText et_message;
	public Button ok;
	public Button cancel;

	public CustomDialogConfirm(Context context) {
		super(context);
		this.context = context;
	}

	public CustomDialogConfirm(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public CustomDialogConfirm(Context context, int theme, int color) {
		super(context, theme);
		this.context = context;
		this.color = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_confirm);
		title = (TextView) findViewById(R.id.title);
		// With the one- or two-argument constructors color stays 0, which is fully transparent.
		title.setTextColor(color);
		message = (TextView) findViewById(R.id.message);
		et_message = (EditText) findViewById(R.id.et_message);
		ok = (Button) findViewById(R.id.positiveButton);
		ok.setTextColor(color);
		cancel = (Button) findViewById(R.id.negativeButton);
	}
}
