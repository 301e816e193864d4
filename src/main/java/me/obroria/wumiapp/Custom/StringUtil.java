package me.obroria.wumiapp.Custom;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
		return str != null && str.matches("\\d+(\\.\\d{1,2})?");
	}

	/**
	 * 金额保留两位小数，如 12.5 → "12.50"；null 按 0 处理
	 */
	public static String formatMoney(Double money) {
		if (money == null) {
			money = 0.0;
		}
		return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).toString();
	}
}
