/*
 * Holds one shared Context and one StringRequest in static fields.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;

public class VolleyRequest {
	public static Context context;
	public static StringRequest stringRequest;
}
