/*
 * Launches the login activity under Robolectric and checks that its window holds the account and
 * password text fields and a visible login button.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
	@Test
	public void launcherShowsTheLoginForm() {
		LoginActivity activity = launch(LoginActivity.class);
		View root = activity.getWindow().getDecorView();
		assertTrue(root.findViewById(R.id.account) instanceof EditText);
		assertTrue(root.findViewById(R.id.password) instanceof EditText);
		// The button is looked up once, so its visibility and non-empty label are checked on the
		// same view.
		Button land = root.findViewById(R.id.land);
		assertEquals(View.VISIBLE, land.getVisibility());
		assertTrue(land.getText().length() > 0);
	}
}
