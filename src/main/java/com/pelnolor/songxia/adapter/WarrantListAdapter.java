/*
 * Backs a list view with one row per JSON object in the list. Each row shows that object's
 * WarrantNameLinkPath string in the item_warrant layout.
 */
package com.pelnolor.songxia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnolor.songxia.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 授权列表：每行显示 warrantinfo 的授权名称（WarrantNameLinkPath）
 */
public class WarrantListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<JSONObject> list;

	public WarrantListAdapter(Context context, ArrayList<JSONObject> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when no recycled row is passed in. The false argument
			// leaves attaching to the list.
			convertView = inflater.inflate(R.layout.item_warrant, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.tv_warrantname);
		// optString yields an empty string when the key is missing, so such a row shows blank.
		name.setText(list.get(position).optString("WarrantNameLinkPath"));
		return convertView;
	}
}
