/*
 * Creates one Volley RequestQueue in onCreate and hands it out statically; getHttpQueue returns
 * null until the Application's onCreate has run.
 */
package me.obroria.wumiapp.Custom;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * App 的 Application，持有全局的 Volley 请求队列
 */
public class WumiApplication extends Application {

	private static RequestQueue sHttpQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		sHttpQueue = Volley.newRequestQueue(getApplicationContext());
	}

	public static RequestQueue getHttpQueue() {
		return sHttpQueue;
	}
}
