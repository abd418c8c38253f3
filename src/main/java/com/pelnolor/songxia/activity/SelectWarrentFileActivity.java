/*
 * Lets the user pick a default warrant file from those stored locally for the current UserID.
 * getData queries the warrantinfo table on a background thread, fills the list and posts message 1
 * to hand, which builds the adapter on the UI thread. Tapping a row saves its WarrantFileID in
 * preferences, which MainActivity reads at start, marks it as default in the table, sets the
 * defaultwarrant flag, opens MainActivity and finishes. The back key is swallowed, so the screen
 * is left only by choosing a row.
 */
package com.pelnolor.songxia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.adapter.WarrantListAdapter;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyData;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectWarrentFileActivity extends Activity {

	private ListView listView;
	/**
	 * Filled by the background query thread; the adapter and the click listener read it only after
	 * message 1 has been handled.
	 */
	private ArrayList<JSONObject> list = new ArrayList<JSONObject>();
	private WarrantListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.selectwarrant);
		MyData.add(this);

		init();
		super.onCreate(savedInstanceState);
	}

	private void init() {
		listView = (ListView) this.findViewById(R.id.listview);
		getData(); // 获得数据

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position indexes this list directly because the adapter is built over the same
				// list.
				JSONObject object = list.get(position);
				try {

					String warrantfileID = object.getString("WarrantFileID");
					LogUtils.v("SSDL", "选中的默认授权文件ID：" + warrantfileID);
					MyPreferencesHelper.getInstance(getApplicationContext())
							.setUpString("warrantfileID", warrantfileID);
					// The chosen row gets IsDefault=1 and the user's other rows 0.
					saveCheckedWarrant(warrantfileID);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs even when WarrantFileID could not be read, so the flag and the move to
				// MainActivity do not depend on the save above.
				MyPreferencesHelper.getInstance(getApplicationContext())
						.setUpBool("defaultwarrant", true);
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				finish();

			}
		});

	}

	Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				adapter = new WarrantListAdapter(getApplicationContext(), list);
				listView.setAdapter(adapter);
				break;
			default:
				break;
			}
		}
	};

	// 保存本地选中的默认授权
	private void saveCheckedWarrant(String warrantfileID) {
		String userid = MyPreferencesHelper.getInstance(
				getApplicationContext()).getStringValue("UserID");
		List<String> list = new ArrayList<String>();
		// Bind order follows the placeholders: the warrant ID first, then the user ID.
		list.add(warrantfileID);
		list.add(userid);
		// For user u1 with rows A and B, choosing A sets A's IsDefault to 1 and B's to 0; other
		// users' rows are not touched.
		String sql = "update warrantinfo set IsDefault=(case when WarrantFileID=? then 1 else 0 end) where UserID=?";
		MCResult mcResult = DBService.getInstance().sqlRequest(DBService.update,
				sql, list);

		// A failed update is not reported; only success is logged.
		if (mcResult != null && mcResult.isMCState()) {
			LogUtils.v("SSDL", "更新warrantinfo成功！");
		}

	}

	private void getData() {
		new Thread() {
			@Override
			public void run() {
				// 查询已下载过的授权信息
				String sql = "select * from warrantinfo where UserID = ?";
				ArrayList<String> lis = new ArrayList<String>();
				lis.add(MyPreferencesHelper.getInstance(
						getApplicationContext()).getStringValue("UserID"));
				MCResult result = DBService.getInstance().sqlRequest(
						DBService.query, sql, lis);
				// When the query reports failure no message is posted, so the list view never gets
				// an adapter.
				if (result.isMCState()) {
					try {
						// The MCValue is parsed as a JSON array with one object per table row.
						JSONArray array = new JSONArray(result.getMCValue());
						for (int i = 0; i < array.length(); i++) {
							list.add(array.getJSONObject(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Posted even after a parse error, so rows added before the error are still
					// shown.
					hand.sendEmptyMessage(1);
				}
			};
		}.start();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and answered with a toast, so this screen cannot be left without
		// choosing a default warrant.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(getApplicationContext(), "请选择一个默认授权，不再弹出！",
					Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

}
