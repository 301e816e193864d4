/*
 * Sends HTTP requests to the app server and returns the response text, and keeps one shared
 * loading dialog. sendPost does the work: it posts a parameter string with the session header from
 * GlobalVariable and joins the response lines. The two getJsonString variants build the URL from
 * the server address plus a path and call sendPost on a new thread. One blocks until that thread
 * ends and reads the result from the shared static mJsonString; the other hands the result to a
 * callback on the main thread. A failed request or image download sets mIsConnect to false.
 */
package me.obroria.wumiapp.Custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * 获取返回值(连接)工具类
 */
public class GetPosUtil {
	
	/**
	 * Only one dialog is kept; cancelDialog clears it so the next buildDialog creates a fresh one.
	 */
	public static ProgressDialog mDialog;
	public static boolean mIsConnect = true;
	public static String mJsonString;
	
	public static void buildDialog(Context context) {
		// The context is used only when no dialog exists yet; an existing dialog is shown again as
		// it is.
		if(mDialog == null) mDialog = new ProgressDialog(context);
		mDialog.setMessage("loading...");
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}
	
	public static void cancelDialog() {
		if(mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
	}
	
	public interface CallBack {
		public abstract void callBack(String jsonString);
	}
	
	public static String AGENT = "";
	
	/**
	 * post发送数据
	 *
	 * @param strUrl 发送请求的URL
	 * @return URL 所代表远程资源的响应结果
	 */
	public static String sendPost(String strUrl, String param) {
		// Each line is added with a leading newline, so lines "a" and "b" give "\na\nb". After a
		// failure the result is "" or whatever was read before it.
		String result = "";
		PrintWriter out = null;
		BufferedReader in = null;
		try {
			URL url = new URL(strUrl);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// The session value comes from whatever GlobalVariable.setSessionId last stored.
			urlConnection.setRequestProperty("Session-Id", GlobalVariable.getSessionId());
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("User-Agent", AGENT);
			// Both timeouts are 8000 ms, so a stalled request fails into the catch block after
			// about eight seconds.
			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(8000);

			// The body is written and flushed before the response is read, because reading first
			// would end the request with no body.
			out = new PrintWriter(urlConnection.getOutputStream());
			out.print(param);
			out.flush();
			
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += "\n" + line;
			}
		} catch (Exception e) {
			mIsConnect = false;
			System.out.println("网络连接错误");
			Log.e("网络连接", "报错", e);
			e.printStackTrace();
		}
		finally {
			try {
				if(out != null){
					out.close();
				}
				if(in != null){
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**获取图片url image/*
	 */
	public static Bitmap getBitmap(String strUrl) {
		URL url;
		Bitmap bitmap = null;
		try {
			url = new URL(strUrl);
			URLConnection urlConnection = url.openConnection();
			// A plain GET: with output enabled the request would turn into a POST.
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.setReadTimeout(8000);
            
			// On failure bitmap stays null; decodeStream also returns null when the bytes are not
			// an image.
			InputStream in = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			bitmap = BitmapFactory.decodeStream(bis);
			in.close();
			bis.close();
		} catch (Exception e) {
			mIsConnect = false;
			Log.e("网络连接", "报错", e);
			e.printStackTrace();
		}
		return bitmap;
	}

	/**获取Json数据
	 */
	public static String getJsonString(Context context, final String wparam, final String lparam) {
		// This is cleared first so that a failed request returns "" instead of an earlier
		// response.
		mJsonString = "";
		Thread td = new Thread() {
			@Override
			public void run() {
				mJsonString = sendPost(GlobalVariable.getUrlAddress() + wparam, lparam);
			}
		};
		td.start();
		try {
			// join makes the calling thread wait up to the timeouts; an interrupt is ignored and
			// the value read so far is returned.
			td.join();
		} catch (Exception e) {
			
		}
		// Empty means either a failed request or an empty response, and both show the same toast.
		if(mJsonString.isEmpty()){
			Toast toast = Toast.makeText(context, "请检查网络状态是否连接!", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
		}
		return mJsonString;
	}

	/**获取Json数据 直接有回调返回
	 */
	public static void getJsonString(final Context context, final String wparam,
									 final String lparam, final CallBack callback) {
		// The method returns at once, and the result arrives later through the callback.
		Thread td = new Thread() {
			@Override
			public void run() {
				final String sJson =  sendPost(GlobalVariable.getUrlAddress() + wparam, lparam);
				// The Handler on the main looper runs callBack on the UI thread. sJson may be ""
				// after a failure, and a null callback is skipped.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.callBack(sJson);
						}
					}
				});
			}
		};
		td.start();
	}
}
