/*
 * Shows the acticity_test layout as this activity's content when it is created.
 */
package me.obroria.wumiapp.pojo;

import android.app.Activity;
import android.os.Bundle;

import me.obroria.wumiapp.R;

public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acticity_test);
	}
	
}
