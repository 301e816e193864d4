/*
 * Declares an empty activity with no layout, fields or overridden callbacks.
 */
package me.obroria.wumiapp;

import android.app.Activity;

public class StoreActivity extends Activity {

}
