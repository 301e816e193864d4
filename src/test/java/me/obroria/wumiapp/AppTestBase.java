package me.obroria.wumiapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Base of the app's tests: the backend replacement runs once per test JVM, the app points at it,
 * and each test starts from the seed data with no stored login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;

	@Before
	public void resetServer() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("wumiapp.url", server.url());
		}
		server.reset();
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().clear().commit();
	}

	/** Idles the main looper until the condition holds (replies come from a worker thread). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** Waits until the activity starts another one and returns that Intent. */
	protected static Intent waitForStarted(Activity activity) {
		waitUntil("an activity start", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static void click(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Logs in through the login screen, as a person does; returns the started HomeActivity's Intent. */
	protected static Intent login(String account, String password) {
		LoginActivity login = launch(LoginActivity.class);
		View root = login.getWindow().getDecorView();
		type(root, R.id.account, account);
		type(root, R.id.password, password);
		click(root, R.id.land);
		return waitForStarted(login);
	}
}
