/*
 * Checks text strictly against a date pattern. With leniency off, "2024-02-30" fails for
 * "yyyy-MM-dd" instead of rolling into March.
 */
package com.pelnolor.ssdl.view.wheelview;

import java.text.SimpleDateFormat;

/**
 * 日期文本校验
 */
public class JudgeDate {

	/**
	 * date 能否按 pattern 严格解析
	 */
	public static boolean isDate(String date, String pattern) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			sdf.parse(date);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
