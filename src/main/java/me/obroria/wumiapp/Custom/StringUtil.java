/*
 * Static string helpers for empty checks, money validation, two-decimal money formatting and
 * URL-encoding request values.
 */
package me.obroria.wumiapp.Custom;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * null 或 "" 时返回 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 是否为金额格式：整数或最多两位小数，如 "12"、"12.5"、"12.50"
	 */
	public static boolean isMoney(String str) {
		// matches needs the whole string to fit, so "12.", ".5", "-1" and "1,000" are rejected.
		return str != null && str.matches("\\d+(\\.\\d{1,2})?");
	}

	/**
	 * 金额保留两位小数，如 12.5 → "12.50"；null 按 0 处理
	 */
	public static String formatMoney(Double money) {
		if (money == null) {
			money = 0.0;
		}
		// valueOf goes through the double's shortest decimal string, so 2.675 rounds HALF_UP to
		// "2.68"; new BigDecimal(2.675) would give 2.67.
		return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).toString();
	}

	/**
	 * 请求参数的值按表单编码（UTF-8），如 "a&b" → "a%26b"
	 */
	public static String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
