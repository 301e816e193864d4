/*
 * A base Activity that hides the soft keyboard when a touch starts outside the focused EditText.
 * dispatchTouchEvent checks each ACTION_DOWN with isShouldHideInput. It then always passes the
 * event on, so the tapped view still gets it.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 点击 EditText 以外区域时隐藏软键盘的 Activity 基类
 */
public class HideKeyActivity extends Activity {

	//点击EditText以外区域时隐藏软键盘
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the start of a gesture is checked, so a drag does not keep calling the input
		// manager.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 焦点在 EditText 上且点击位置在它以外时返回 true
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && v instanceof EditText) {
			int[] l = {0, 0};
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// Window coordinates on both sides; the bounds are strict, so for an EditText at left
			// 20 and width 200, x = 20 counts as outside and hides the keyboard.
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * 隐藏软键盘，token 为空时不处理
	 */
	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
