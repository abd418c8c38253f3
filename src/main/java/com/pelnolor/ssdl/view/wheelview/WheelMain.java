/*
 * Sets up five WheelView children of a layout as year, month, day, hour and minute wheels, hiding
 * those the pattern does not use. It reads their values back as text in a given pattern.
 * screenheight has to be set before initDateTimePicker for it to change the text size.
 * initDateTimePicker has to run before getTime, which reads every wheel.
 */
package com.pelnolor.ssdl.view.wheelview;

import android.view.View;

import com.pelnolor.ssdl.R;

/**
 * 年月日时分选择器：驱动 timepicker 布局里的五个 WheelView，按 pattern 只显示用到的轮子
 */
public class WheelMain {

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	private View view;
	private boolean hasSelectTime;
	private String pattern;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	/** 屏幕高度（像素），决定字号 */
	public int screenheight;

	/**
	 * @param view timepicker 布局
	 * @param hasSelectTime 是否选时、分
	 * @param pattern 结果格式，如 yyyy-MM-dd HH:mm
	 */
	public WheelMain(View view, boolean hasSelectTime, String pattern) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
		this.pattern = pattern;
	}

	/**
	 * month 从 0 起（Calendar.MONTH）
	 */
	public void initDateTimePicker(int year, int month, int day) {
		initDateTimePicker(year, month, day, 0, 0);
	}

	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		wv_year = initWheel(R.id.year, START_YEAR, END_YEAR, year, "年", pattern.contains("yyyy"));
		// Calendar months count from 0 but the wheel shows 1 to 12, so month 0 appears as 1.
		wv_month = initWheel(R.id.month, 1, 12, month + 1, "月", pattern.contains("MM"));
		// The day range is 1 to 31 whatever the month.
		wv_day = initWheel(R.id.day, 1, 31, day, "日", pattern.contains("dd"));
		// The hour and minute wheels show only when hasSelectTime is true and the pattern has
		// their token.
		wv_hours = initWheel(R.id.hour, 0, 23, h, "时", hasSelectTime && pattern.contains("HH"));
		wv_mins = initWheel(R.id.min, 0, 59, m, "分", hasSelectTime && pattern.contains("mm"));
	}

	private WheelView initWheel(int id, int min, int max, int value, String label, boolean show) {
		WheelView wv = (WheelView) view.findViewById(id);
		// The range is set before the value so the value is clamped to this wheel; year 1850
		// becomes 1900.
		wv.setRange(min, max);
		wv.setCurrentItem(value);
		wv.setLabel(label);
		if (screenheight > 0) {
			// On a 1920 px tall screen the text is 48 px.
			wv.setTextSize(screenheight / 40f);
		}
		wv.setVisibility(show ? View.VISIBLE : View.GONE);
		return wv;
	}

	/**
	 * 按 pattern 拼出所选时间，如 2018-02-30 也照原样给出（由调用方校验）
	 */
	public String getTime(String pattern) {
		// replace is case-sensitive, so "MM" and "mm" do not clash. "yyyy-MM-dd HH:mm" with 2024,
		// 3, 5, 9 and 7 gives "2024-03-05 09:07".
		return pattern.replace("yyyy", String.format("%04d", wv_year.getCurrentItem()))
				.replace("MM", String.format("%02d", wv_month.getCurrentItem()))
				.replace("dd", String.format("%02d", wv_day.getCurrentItem()))
				.replace("HH", String.format("%02d", wv_hours.getCurrentItem()))
				.replace("mm", String.format("%02d", wv_mins.getCurrentItem()));
	}
}
