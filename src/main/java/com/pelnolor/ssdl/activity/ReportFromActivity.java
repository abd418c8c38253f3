package com.pelnolor.ssdl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.chart.BarAndLineChart;
import com.pelnolor.ssdl.chart.SingleBarChart;
import com.pelnolor.ssdl.chart.SingleLineChart;

import org.json.JSONObject;

public class ReportFromActivity extends Activity {

	private TextView tv_chart_title;
	private TextView tv_enddate;
	
	private LinearLayout ll_chart; //线性布局，用于放置图表
	private String obj; //全局变量存图表属性
	
	private String titleName;
	private String endDate;
	private String chartype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_chart);
		initView();
		super.onCreate(savedInstanceState);
		
	}
	private void initView(){
		tv_chart_title = (TextView) findViewById(R.id.tv_chart_title);
		tv_enddate = (TextView)findViewById(R.id.tv_enddate);
		ll_chart = (LinearLayout)findViewById(R.id.ll_chart);
		obj = getIntent().getStringExtra("obj");
		
		setChartMessage();
		
		View view;
		// chartype is null if the JSON failed to parse and empty if it lacked ChartType. Anything
		// other than bar or line falls through to the combined bar and line chart.
		if(chartype!=null && chartype.equals("bar")){
			view =new SingleBarChart().buildView(this, obj);
		}else if(chartype!=null && chartype.equals("line")){
			view =new SingleLineChart().buildView(this, obj);
		}
		
		else {
			view = new BarAndLineChart().buildView(this, obj);
		}
		ll_chart.addView(view);
	}
	
	private void setChartMessage(){
		// Each field is read on its own: a missing one is empty and leaves the others. Malformed
		// JSON leaves all three null, and the chart then stops on the parse error.
		try {
			JSONObject jsonObj = new JSONObject(obj);
			titleName = jsonObj.optString("TitleName");
			endDate = jsonObj.optString("EndDate");
			chartype = jsonObj.optString("ChartType");
		} catch (Exception e) {
		}
		// A missing or empty title or date leaves the layout's own text in place.
		if(!TextUtils.isEmpty(titleName))
			tv_chart_title.setText(titleName);
		if(!TextUtils.isEmpty(endDate))
			tv_enddate.setText(endDate);
	}

}
