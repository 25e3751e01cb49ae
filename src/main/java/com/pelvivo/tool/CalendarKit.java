/*
 * Checks a date string in two steps. A regex first requires four year digits, then one or two
 * digits each for month and day, and a strict SimpleDateFormat then rejects impossible days such
 * as a 30th of February.
 */
package com.pelvivo.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 日期工具。
 */
public class CalendarKit {

	/** 是否为合法的 yyyy-M-d 日期（可补零）。 */
	public static boolean isLagelDateOfString(String dateStr) {
		if (dateStr == null || !dateStr.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
		format.setLenient(false);
		try {
			format.parse(dateStr.trim());
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
