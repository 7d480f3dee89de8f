/*
 * Converts between Date and String with a caller-given SimpleDateFormat pattern in the Japanese
 * locale, building a new formatter on each call so that no SimpleDateFormat instance is shared
 * between threads.
 */
package com.ralvotro.creatore.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 日付と文字列の変換
public class Utils {

	public static String DateToStr(Date date, String format) {
		return new SimpleDateFormat(format, Locale.JAPAN).format(date);
	}

	public static Date StrToDate(String str, String format) throws ParseException {
		return new SimpleDateFormat(format, Locale.JAPAN).parse(str);
	}
}
