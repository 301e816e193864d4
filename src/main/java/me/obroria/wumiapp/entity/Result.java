/*
 * Wraps a server reply's status and message, and turns a failed reply into a short toast centred
 * on screen. isSucceed both checks and acts: any code other than STATUS_SUCCESS, including a
 * missing one, shows the server's message or a fallback text before it returns false.
 */
package me.obroria.wumiapp.entity;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 接口返回值的外层：statusCode 为 1 表示成功，-99 表示未登录，message 为服务端的提示。
 * 子类以 datas 字段携带数据。
 */
public class Result
{
	public static final int STATUS_SUCCESS = 1;

	private Integer statusCode;
	private String message;

	public Integer getStatusCode() {
		return statusCode;
	}
	public String getMessage() {
		return message;
	}

	/**
	 * 是否成功；失败时提示服务端的信息
	 */
	public boolean isSucceed(Context context) {
		// The null check must come first, because comparing a null Integer with an int unboxes it
		// and throws.
		if (statusCode != null && statusCode == STATUS_SUCCESS) {
			return true;
		}
		ShowMessage(context, message == null ? "操作失败" : message);
		return false;
	}

	public static void ShowMessage(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void ShowMessage(Context context, int resId) {
		// Resolves the string resource and then shows it the same way as a text message.
		ShowMessage(context, context.getString(resId));
	}
}
